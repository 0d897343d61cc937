/*
 * Click handler that dismisses the dialog it was built with, whichever view was tapped.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import androidx.appcompat.app.AlertDialog

class FilterUsersDismissListener(private val customDialog: AlertDialog): View.OnClickListener {
    override fun onClick(view: View?) {
        customDialog.dismiss()
    }
}
