/*
 * Adds debounced click handling for views and converts a Drawable into a Bitmap. onClick wraps the
 * action in a DebouncedOnClickListener, which runs it only when debounceDuration milliseconds of
 * elapsed realtime have passed since the last accepted click.
 */
package com.bd.android.shared.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View

object UiExtensions {
    fun View.onClick(
        debounceDuration: Long = 300L, // default debounce 300ms
        action: (View) -> Unit
    ) {
        val safeClickListener =
            DebouncedOnClickListener(debounceDuration) { safeView ->
                action(safeView)
            }
        setOnClickListener(safeClickListener)
    }

    class DebouncedOnClickListener(
        private val debounceDuration: Long,
        private val clickAction: (View) -> Unit
    ) : View.OnClickListener {
        private var lastClickTime: Long = 0L

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClickTime >= debounceDuration) {
                // Only accepted clicks update the time: with 300 ms, a click at 1000 runs, one at
                // 1200 is dropped, and one at 1300 runs.
                lastClickTime = now
                clickAction(v)
            }
        }
    }

    // Generic function to convert a Drawable to Bitmap
    fun Drawable.toBitmap(): Bitmap {
        if (this is BitmapDrawable) {
            return this.bitmap
        }

        // Drawables that are not a BitmapDrawable are drawn at their intrinsic size onto a new
        // ARGB_8888 bitmap.
        val bitmap = Bitmap.createBitmap(
            this.intrinsicWidth,
            this.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        this.setBounds(0, 0, canvas.width, canvas.height)
        this.draw(canvas)

        return bitmap
    }
}
