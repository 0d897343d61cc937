/*
 * Dialog button handler that cancels the top-up recharge dialog when it is clicked.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

class CancelRechargeTopUpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
