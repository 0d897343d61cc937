package com.zenbevo.tafutampenzi

import android.content.DialogInterface

/**
 * Cancel button of the go-live dialog; closes it without starting anything.
 */
internal object GoLiveCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
