/*
 * Click listener that dismisses the full-image dialog it was constructed with.
 */
package com.zenbevo.tafutampenzi

import android.view.View

import androidx.appcompat.app.AlertDialog

class CloseFullImageClickListener(private val customDialog:AlertDialog):View.OnClickListener {
 
 override fun onClick(v: View?) {
 customDialog.dismiss()
 }
 
}
