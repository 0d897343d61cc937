/*
 * Cancels the dialog when any of its buttons is clicked, whatever the button.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

internal object AgeDialogMsgClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
