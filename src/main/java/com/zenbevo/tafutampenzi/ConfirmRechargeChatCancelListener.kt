/*
 * Dialog button listener that does nothing but cancel its own dialog.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

object ConfirmRechargeChatCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
