/*
 * Dialog button handler that cancels the dialog it belongs to when clicked.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

class CancelDialogMsgListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
