/*
 * Cancels the dialog on any button click; which button was pressed is ignored.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

internal object ConfirmGoBackClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
