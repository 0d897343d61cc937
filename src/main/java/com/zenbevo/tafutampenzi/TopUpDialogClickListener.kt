/*
 * Dialog button handler that only cancels the dialog that was clicked.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

internal object TopUpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
