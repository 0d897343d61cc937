package com.zenbevo.tafutampenzi

import android.content.DialogInterface

/**
 * Closes the top-up dialog with no further action.
 */
internal object TopUpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
