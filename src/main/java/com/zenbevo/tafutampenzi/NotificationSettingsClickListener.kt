/*
 * Click handler that dismisses its stored alert dialog, whichever view was clicked.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class NotificationSettingsClickListener(private val customDialog: AlertDialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        customDialog.dismiss()
    }
}
