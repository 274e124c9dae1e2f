// Stand-in for image-support's ImageBadgeView (ru.nikartm.support), which is not served here: an image
// view that draws its count in a small red circle at its top right corner (nothing when the count is 0,
// "99+" above 99).
// Callers use both forms: `badgeValue = n` (the property) and `setBadgeValue(n)` (fluent, returns the
// view). The property's JVM setter is renamed so that the two do not clash.
package ru.nikartm.support

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView

class ImageBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /** The count shown on the badge; negative values count as 0, and 0 hides the badge. */
    @set:JvmName("assignBadgeValue")
    var badgeValue: Int = 0
        set(value) {
            field = if (value < 0) 0 else value
            invalidate()
        }

    /** Sets [badgeValue] and returns this view. */
    fun setBadgeValue(value: Int): ImageBadgeView {
        badgeValue = value
        return this
    }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#C62828")
        style = Paint.Style.FILL
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (badgeValue <= 0 || width == 0 || height == 0) return

        val text = if (badgeValue > MAX_SHOWN) "$MAX_SHOWN+" else badgeValue.toString()
        val minRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
        )
        val radius = maxOf(minRadius, minOf(width, height) * 0.22f)
        textPaint.textSize = radius * if (text.length > 2) 0.8f else 1.1f

        val cx = width - radius
        val cy = radius
        canvas.drawCircle(cx, cy, radius, circlePaint)
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    }

    private companion object {
        const val MAX_SHOWN = 99
    }
}
