// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc), which needs native pdfium: reads the
// stream and keeps its page count.
// It reads the whole stream on a background thread (the stream usually comes from the network), counts
// the page objects ("/Type /Page", not "/Pages") in the bytes, and draws "PDF: N pages" on the main
// thread. Pages are not rendered. Pages kept inside compressed object streams are not seen.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.io.IOException
import java.io.InputStream

class PDFView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Page objects found in the last loaded document; 0 until a load has finished. */
    var pageCount: Int = 0
        private set

    /** True once the last load has finished, whether or not it found a PDF. */
    var isLoaded: Boolean = false
        private set

    /** Why the last load found no PDF (null stream, read error, not a PDF), or null. */
    var loadError: String? = null
        private set

    private var loading = false

    /** Bumped on every load, so the result of an older, slower load is dropped. */
    private var generation = 0

    private val mainHandler = Handler(Looper.getMainLooper())

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 16f, context.resources.displayMetrics
        )
    }

    /** Starts a load of [stream]; nothing happens until [Configurator.load]. */
    fun fromStream(stream: InputStream?): Configurator = Configurator(stream)

    inner class Configurator internal constructor(private val stream: InputStream?) {

        /** Reads the stream in the background and shows its page count when done. */
        fun load() {
            startLoad(stream)
        }
    }

    private fun startLoad(stream: InputStream?) {
        val thisLoad = ++generation
        pageCount = 0
        isLoaded = false
        loadError = null
        loading = true
        invalidate()

        Thread({
            val result = readAndCount(stream)
            mainHandler.post {
                if (thisLoad == generation) {
                    pageCount = result.first
                    loadError = result.second
                    loading = false
                    isLoaded = true
                    invalidate()
                }
            }
        }, "PDFView-load").start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = when {
            loading -> "Loading PDF..."
            loadError != null -> "PDF: $loadError"
            isLoaded -> if (pageCount == 1) "PDF: 1 page" else "PDF: $pageCount pages"
            else -> return
        }
        val y = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, width / 2f, y, textPaint)
    }

    private companion object {
        /** A page object's type entry; the next character must end the name, so "/Pages" does not count. */
        val PAGE_TYPE = Regex("/Type\\s*/Page(?![^\\s/<>\\[\\]()%{}])")

        /** The header may follow up to 1024 bytes of leading junk. */
        const val HEADER_WINDOW = 1024

        /** Returns the page count and the error (null when the bytes are a PDF). */
        fun readAndCount(stream: InputStream?): Pair<Int, String?> {
            if (stream == null) return Pair(0, "no document")
            val bytes = try {
                stream.use { it.readBytes() }
            } catch (e: IOException) {
                return Pair(0, "could not be read (${e.message})")
            }
            val text = String(bytes, Charsets.ISO_8859_1)
            if (!text.take(HEADER_WINDOW).contains("%PDF-")) return Pair(0, "not a PDF document")
            return Pair(PAGE_TYPE.findAll(text).count(), null)
        }
    }
}
