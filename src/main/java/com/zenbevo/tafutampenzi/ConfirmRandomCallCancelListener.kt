/*
 * Dialog button handler that cancels its dialog; the dialog must be non-null.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

object ConfirmRandomCallCancelListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
