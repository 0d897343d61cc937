/*
 * Picasso target that saves a loaded bitmap as a PNG named imageName inside directory, and shows a
 * toast through the activity when loading fails.
 */
package com.zenbevo.tafutampenzi

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PicassoImageTarget(private val activity: ChatActivity, private val directory: File, private val imageName: String) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        // write the image to disk off the main thread
        Thread(Runnable {
            val file = File(directory, imageName)
            var ostream: FileOutputStream? = null
            try {
                ostream = FileOutputStream(file)
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, ostream)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    // Closing in finally releases the file even when compress fails; ostream stays
                    // null if the file could not be opened.
                    ostream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // This line is logged after the attempt whether or not the write succeeded.
            Log.i("image", "image saved to >>>" + file.absolutePath)
        }).start()
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        activity.toastMsgShort("Failed to Download image")
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
