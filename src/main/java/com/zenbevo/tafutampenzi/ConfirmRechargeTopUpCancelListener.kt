/*
 * Dialog button listener that simply cancels the dialog it belongs to.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

object ConfirmRechargeTopUpCancelListener : DialogInterface.OnClickListener  {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
