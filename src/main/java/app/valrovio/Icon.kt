/*
 * Draws the app's icon for the phone page: one solid rounded square, as a PNG of the given size.
 */
package app.valrovio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.ByteArrayOutputStream

/** The home-screen icon of the phone page. */
object Icon {
    fun png(size: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(46, 110, 230) }
        Canvas(bitmap).drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), size / 5f, size / 5f, paint)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        return out.toByteArray()
    }
}
