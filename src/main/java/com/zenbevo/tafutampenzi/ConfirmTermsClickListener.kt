/*
 * Cancels the dialog whenever a button is clicked, without checking which one.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

internal object ConfirmTermsClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
