/*
 * Dialog click handler that ignores the click and does nothing at all.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

object ConfirmRandomCallNoOpListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
