/*
 * Click handler that forwards a tap to the adapter's activity by calling zoomImages.
 */
package com.zenbevo.tafutampenzi

import android.view.View

class ZoomImagesClickListener(private val adapter:ViewUserProfileActivity.ImageAdapter) :
    View.OnClickListener {
    override fun onClick(v: View) {
        adapter.activity.zoomImages()
    }
}
