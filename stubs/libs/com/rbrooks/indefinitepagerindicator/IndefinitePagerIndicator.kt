// Stand-in for IndefinitePagerIndicator: a plain view drawing one dot per item of the attached RecyclerView,
// the dot of the first visible item filled.
package com.rbrooks.indefinitepagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws one gray dot per item, filling the first visible one; unlike the library, it shows every
 * dot unscaled and reads no custom attributes.
 */
class IndefinitePagerIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var recyclerView: RecyclerView? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = invalidate()
        })
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = recyclerView?.adapter?.itemCount ?: return
        val selected = (recyclerView?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        val radius = height / 4f
        val start = width / 2f - (count - 1) * radius * 1.5f
        for (index in 0 until count) {
            paint.style = if (index == selected) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(start + index * radius * 3, height / 2f, radius, paint)
        }
    }
}
