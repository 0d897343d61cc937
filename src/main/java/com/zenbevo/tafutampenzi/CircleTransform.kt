/*
 * Picasso transformation that takes the centred square of a bitmap and paints it through a
 * clamped, anti-aliased shader as a circle on a transparent ARGB_8888 bitmap of the same side. It
 * recycles the source and the square, and key() names the result for Picasso's cache.
 */
package com.zenbevo.tafutampenzi

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that crops the picture to a circle (the centred square's inscribed one).
 */
class CircleTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // For example, a 300x200 source gives size 200 and a crop starting at x=50, y=0.
        val squared = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        // createBitmap can return the source itself when the crop is the whole bitmap. It is
        // recycled here only when it is a separate object, otherwise squared.recycle() below frees
        // it.
        if (squared != source) source.recycle()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val radius = size / 2f
        Canvas(bitmap).drawCircle(radius, radius, radius, paint)
        squared.recycle()
        return bitmap
    }

    override fun key(): String = "circle"
}
