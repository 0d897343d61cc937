/*
 * Dialog button handler whose only action is cancelling its dialog.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

internal object GoLiveCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
