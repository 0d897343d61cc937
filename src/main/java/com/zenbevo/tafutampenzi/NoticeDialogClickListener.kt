/*
 * Dialog button handler that does nothing except cancel the clicked dialog.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

internal object NoticeDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
