/*
 * Dialog button handler that cancels the recharge-chat dialog when it is clicked.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

class CancelRechargeChatListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
