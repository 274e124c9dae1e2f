// Stand-in for PhotoView's PhotoView (com.github.chrisbanes.photoview), which is published on JitPack
// only: a plain image view (no pinch or double-tap zoom) that layouts can inflate and Glide can load into.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr)
