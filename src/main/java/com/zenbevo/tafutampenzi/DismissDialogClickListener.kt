/*
 * View click listener that dismisses the given AlertDialog and does nothing if it is already
 * hidden.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissDialogClickListener(private val customDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        if (customDialog.isShowing()) customDialog.dismiss()
    }
}
