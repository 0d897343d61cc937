/*
 * Dialog button handler that cancels the pay-VIP dialog when it is clicked.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

class CancelPayVipListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
