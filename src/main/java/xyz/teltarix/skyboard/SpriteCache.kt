/*
 * Builds plane bitmaps on demand through PlaneArt and reuses them. get rounds the size, derives a
 * numeric key and draws only on a miss, while access-ordered iteration evicts the least recently
 * used sprite past maxEntries.
 */
package xyz.teltarix.skyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Pre-rendered plane sprites keyed by (shape, livery, size band), kept in a
 * bounded least-recently-used map so planes aren't redrawn from scratch.
 */
class SpriteCache(private val maxEntries: Int = 360) {

    class Sprite(val bitmap: Bitmap, val half: Float)

    private val map = object : LinkedHashMap<Long, Sprite>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Sprite>?) = size > maxEntries
    }

    /** The sprite for this look at roughly [sizePx] px, built on first use. */
    fun get(shape: Shape, lv: Livery, sizePx: Float): Sprite {
        // Example: 33 px gives 16.5, rounds to 17, so 34 px.
        val size = ((sizePx / 2f).roundToInt() * 2).coerceIn(12, 400)
        // size is at most 400, below 512, so it never spills into the look bits.
        val id = (lv.key * 31L + shape.ordinal) * 512L + size
        map[id]?.let { return it }
        // Example: size 34 gives pad 5 + 4 = 9, bitmap 52 px, centre 26.
        val pad = ceil(size * 0.14f).toInt() + 4
        val full = size + pad * 2
        val bmp = Bitmap.createBitmap(full, full, Bitmap.Config.ARGB_8888)
        val c = full / 2f
        PlaneArt.draw(Canvas(bmp), shape, lv, c, c, size.toFloat(), true)
        return Sprite(bmp, c).also { map[id] = it }
    }

    fun clear() = map.clear()
}
