/*
 * Dialog button listener whose only action is cancelling the dialog clicked.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface

object ConfirmRechargeGlobalCancelListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }

}
