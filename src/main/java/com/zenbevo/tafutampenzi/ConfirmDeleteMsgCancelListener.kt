/*
 * Dialog button listener that only cancels the dialog it was clicked in.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

object ConfirmDeleteMsgCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
