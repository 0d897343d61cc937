// Stand-in for BubbleEmitter (BubbleEmitterView): a plain view that draws each emitted bubble rising from the
// bottom and fading out, popping (growing as it fades) when exploding is allowed.
package org.firezenk.bubbleemitter

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Each emitBubble call pairs a radius (strength / 8, at least 4) with a two-second animator that
 * redraws the view on each update and drops the pair once finished.
 */
class BubbleEmitterView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val bubbles = mutableListOf<Pair<Float, ValueAnimator>>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f }
    private var explode = false

    fun canExplode(explode: Boolean) {
        this.explode = explode
    }

    fun emitBubble(strength: Int) {
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(2000)
        val bubble = (strength / 8f).coerceAtLeast(4f) to animator
        animator.addUpdateListener {
            if (it.animatedFraction >= 1f) bubbles.remove(bubble)
            invalidate()
        }
        bubbles.add(bubble)
        animator.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for ((radius, animator) in bubbles) {
            val fraction = animator.animatedFraction
            paint.alpha = (255 * (1 - fraction)).toInt()
            val size = if (explode && fraction > 0.8f) radius * (1 + (fraction - 0.8f) * 5) else radius
            canvas.drawCircle(width / 2f, height - (height - radius) * fraction, size, paint)
        }
    }
}
