package com.zenbevo.tafutampenzi

import android.content.DialogInterface

/**
 * Shared singleton for the notice dialog. Any button only cancels the dialog.
 */
internal object NoticeDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
