// Stand-in for uCrop (UCropActivity, declared in the app's manifest): reads the source image, scales it down to fit
// the max result size, writes it as JPEG to the destination file and returns RESULT_OK with the output Uri.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.FileOutputStream

class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source: Uri = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)!!
        val destination: Uri = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)!!
        val bitmap = contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) }
        if (bitmap != null) {
            val maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0).takeIf { it > 0 } ?: bitmap.width
            val maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0).takeIf { it > 0 } ?: bitmap.height
            val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            val result = Bitmap.createScaledBitmap(
                bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true
            )
            FileOutputStream(destination.path).use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination))
        }
        finish()
    }
}
