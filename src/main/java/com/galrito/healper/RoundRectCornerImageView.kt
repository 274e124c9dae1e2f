/*
 * An image view that clips everything it draws to a rectangle with rounded corners of 18 pixels.
 * Each constructor calls init to create the path. onDraw then rebuilds the clip from the view's
 * current size before the image view draws.
 */
package com.galrito.healper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class RoundRectCornerImageView : AppCompatImageView {
    private var path: Path? = null
    private var rect: RectF? = null
    /**
     * The corner radius is in raw pixels, not dp, so the rounding looks smaller on denser screens.
     */
    private val radius = 18f

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    private fun init() {
        path = Path()
    }

    override fun onDraw(canvas: Canvas) {
        rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // Rebuild the clip for the current size instead of adding to the previous one
        path!!.reset()
        path!!.addRoundRect(rect!!, radius, radius, Path.Direction.CW)
        canvas.clipPath(path!!)
        super.onDraw(canvas)
    }
}
