/*
 * Click handler that dismisses the full-image dialog it was built with on any tap.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import androidx.appcompat.app.AlertDialog

class ViewFullImageClickListener(private val customDialog: AlertDialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        customDialog.dismiss()
    }
}
