/*
 * Draws frosted-glass regions on a Canvas in layers. begin clips to a rounded rect and paints a
 * magnified slice of the frame's frosted bitmap, plus a more magnified, brightened ring along the
 * edge. It returns a save token that end needs to tint the region and restore the canvas, so each
 * begin must be paired with an end on the same canvas. shadow and chrome draw bitmaps that are
 * built once for each width, height, radius, style and kind, then kept in a map and reused. The
 * scratch paths, rects, matrix and paints are overwritten on every call.
 */
package xyz.teltarix.skyboard

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Frosted-glass renderer. A glass region is a clipped, magnified slice of the
 * map's frosted bitmap with a tint on top; its rim and cast shadow are drawn
 * from cached bitmaps.
 */
class Glass(private val scale: Float) {

    /**
     * Style picks the tint in end and the colours in buildChrome; HIGHLIGHT gets no tint and skips
     * the hairlines and specular arcs.
     */
    enum class Style { PANEL, CARD, PILL, HIGHLIGHT }

    // The chrome texture is rendered with a transparent margin so the rim's soft
    // edge blur isn't clipped at the bitmap bounds.
    val pad: Float = 44f * scale

    /**
     * Reused for both fills in end, so its colour is reset before each draw.
     */
    private val tint = Paint()

    // Chrome and shadow bitmaps, cached by size, radius, style and kind.
    private val chrome = HashMap<Long, Bitmap>()
    /**
     * Scratch rect shared by begin, buildShadow and buildChrome, so its contents are valid only
     * within one call.
     */
    private val roundRect = RectF()
    private val clip = Path()

    // Bevel band path, reused across calls.
    private val edge = Path()

    /**
     * Alpha is set on every shadow or chrome call, so one call's alpha does not carry over to the
     * next.
     */
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** Soft cast shadow — bitmap cache keyed by size, pure draw when idle. */
    fun shadow(c: Canvas, r: RectF, radius: Float, alpha: Int = 255) {
        // Style does not affect buildShadow, so PANEL is passed to give all shadows of one size
        // and radius a single cache entry.
        val bmp = chromeFor(r, radius, Style.PANEL, shadowOnly = true)
        bmpPaint.alpha = alpha
        // The cached bitmap has a pad margin on every side, so it is drawn pad up and to the left
        // of the region.
        c.drawBitmap(bmp, r.left - pad, r.top - pad, bmpPaint)
    }

    /** Clips to the rounded rect and draws the magnified frost slice behind it
     *  (a dark fill when there is no frame). Returns the save token for end(). */
    fun begin(
        c: Canvas, r: RectF, radius: Float, frame: MapFrame?,
        lens: Float = 1.07f
    ): Int {
        // The save is taken before clipping, so end's restoreToCount also removes this clip.
        val save = c.save()
        clip.rewind()
        clip.addRoundRect(r, radius, radius, Path.Direction.CW)
        c.clipPath(clip)
        if (frame != null) {
            frostM.reset()
            // frostScale maps frosted-bitmap pixels to canvas pixels; postScale then magnifies by
            // lens around the region's centre, so content shifts outward by 7% of its distance
            // from the centre at the default 1.07.
            frostM.setScale(frame.frostScale.toFloat(), frame.frostScale.toFloat())
            frostM.postScale(lens, lens, r.centerX(), r.centerY())
            c.drawBitmap(frame.frosted, frostM, frostPaint)
            // Bevel band: the frost redrawn more magnified and brightened in a
            // ring along the edge.
            val bevel = minOf(13f * scale, minOf(r.width(), r.height()) * 0.16f)
            // Rings thinner than 3 px are skipped.
            if (bevel >= 3f) {
                edge.rewind()
                // EVEN_ODD with two nested rounded rects fills only the band between them.
                edge.fillType = Path.FillType.EVEN_ODD
                edge.addRoundRect(r, radius, radius, Path.Direction.CW)
                roundRect.set(r.left + bevel, r.top + bevel, r.right - bevel, r.bottom - bevel)
                // The inner corner radius shrinks by the band width but stays at least 1.
                edge.addRoundRect(roundRect, maxOf(1f, radius - bevel), maxOf(1f, radius - bevel), Path.Direction.CW)
                // A nested save lets the ring clip be dropped while the outer rounded clip stays
                // in place for the caller's content.
                val es = c.save()
                c.clipPath(edge)
                frostM.reset()
                frostM.setScale(frame.frostScale.toFloat(), frame.frostScale.toFloat())
                frostM.postScale(EDGE_LENS, EDGE_LENS, r.centerX(), r.centerY())
                c.drawBitmap(frame.frosted, frostM, edgePaint)
                c.restoreToCount(es)
            }
        } else {
            // Without a frame, a solid colour fills the clipped shape in place of frost.
            c.drawColor(0xFF14233A.toInt())
        }
        return save
    }

    /**
     * save must be the token returned by begin on the same canvas; restoring it drops the clip.
     */
    fun end(c: Canvas, r: RectF, save: Int, style: Style = Style.PANEL) {
        // A dark tint over the frost, then a faint white wash.
        tint.shader = null
        // PILL gets a more opaque dark tint than PANEL and CARD.
        tint.color = when (style) {
            Style.PANEL, Style.CARD -> 0x42_0A_14_24.toInt()
            Style.PILL -> 0x52_0A_14_24.toInt()
            Style.HIGHLIGHT -> 0x00000000   // pure frost — no tint
        }
        // The full rect is filled, but the clip from begin limits it to the rounded shape.
        c.drawRect(r, tint)
        tint.color = 0x12_FF_FF_FF.toInt()
        c.drawRect(r, tint)
        c.restoreToCount(save)
    }

    /** Same as chrome(). */
    fun inset(c: Canvas, r: RectF, radius: Float, style: Style, alpha: Int = 255) =
        chrome(c, r, radius, style, alpha)

    /** Draws the cached chrome (gradient fill, rim and specular arcs) for the region. */
    fun chrome(c: Canvas, r: RectF, radius: Float, style: Style = Style.PANEL, alpha: Int = 255) {
        val bmp = chromeFor(r, radius, style, shadowOnly = false)
        bmpPaint.alpha = alpha
        c.drawBitmap(bmp, r.left - pad, r.top - pad, bmpPaint)
    }

    /**
     * Fields are packed at different shifts: width from bit 40, height from bit 20, rounded radius
     * from bit 4, style ordinal from bit 1 and the shadow flag at bit 0. For example, 300x80,
     * radius 24, CARD chrome gives (300 shl 40) or (80 shl 20) or (24 shl 4) or (1 shl 1).
     * Position is not part of the key, and radii that round alike, such as 12.0 and 12.4, share
     * one bitmap.
     */
    private fun chromeFor(r: RectF, radius: Float, style: Style, shadowOnly: Boolean): Bitmap {
        val w = r.width().roundToInt(); val h = r.height().roundToInt()
        val key = (w.toLong() shl 40) or (h.toLong() shl 20) or
            (radius.roundToInt().toLong() shl 4) or (style.ordinal.toLong() shl 1) or
            (if (shadowOnly) 1L else 0L)
        // Entries are never removed here, so every distinct size stays in memory for the life of
        // this object.
        chrome[key]?.let { return it }
        val source = if (shadowOnly) buildShadow(w, h, radius) else buildChrome(w, h, radius, style)
        chrome[key] = source
        return source
    }

    private fun buildShadow(w: Int, h: Int, radius: Float): Bitmap {
        // The margin is ceil(pad) per side, doubled for both sides; for example, scale 2 gives pad
        // 88 and a bitmap 176 px wider and taller than the region.
        val margin = ceil(pad).toInt() * 2
        val bmp = Bitmap.createBitmap(w + margin, h + margin, Bitmap.Config.ARGB_8888)
        val b = Canvas(bmp)
        b.translate(pad, pad)
        val draw = Paint(Paint.ANTI_ALIAS_FLAG)
        // Dark paint blurred, offset down; the region interior is erased
        // afterwards, leaving only the soft shadow around the panel.
        roundRect.set(0f, 0f, w.toFloat(), h.toFloat())
        draw.color = 0x8c_00_00_00.toInt()
        // The blur radius is half of pad, so the soft edge fits inside the margin.
        draw.maskFilter = BlurMaskFilter(pad * 0.5f, BlurMaskFilter.Blur.NORMAL)
        // The shadow shape sits 24% of pad lower and 4*scale narrower on each side than the
        // region.
        val yOff = pad * 0.24f
        b.drawRoundRect(
            RectF(4f * scale, yOff, w - 4f * scale, h + yOff),
            radius, radius, draw
        )
        draw.maskFilter = null
        draw.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // The erase uses roundRect at the origin with no offset, so it matches the region exactly
        // and clears the shadow under it.
        b.drawRoundRect(roundRect, radius, radius, draw)
        return bmp
    }

    private fun buildChrome(w: Int, h: Int, radius: Float, style: Style): Bitmap {
        val margin = ceil(pad).toInt() * 2
        val bmp = Bitmap.createBitmap(w + margin, h + margin, Bitmap.Config.ARGB_8888)
        val b = Canvas(bmp)
        b.translate(pad, pad)
        val wf = w.toFloat(); val hf = h.toFloat()
        roundRect.set(0f, 0f, wf, hf)
        // A fresh path, used both as the clip and as the stroke outline for the glow.
        val rr = Path().apply { addRoundRect(roundRect, radius, radius, Path.Direction.CW) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Per-style colors: inner rim glow, rim gradient start, and the base
        // gradient's top and bottom.
        val glow: Int
        val rim: Int
        val hi: Int
        val lo: Int
        when (style) {
            Style.PANEL -> { glow = 0x30FFFFFF; rim = 0xE6FFFFFF.toInt(); hi = 0x24FFFFFF; lo = 0x05FFFFFF }
            Style.CARD -> { glow = 0x26FFFFFF; rim = 0xCCFFFFFF.toInt(); hi = 0x2BFFFFFF; lo = 0x0DFFFFFF }
            Style.PILL -> { glow = 0x33FFFFFF; rim = 0xE6FFFFFF.toInt(); hi = 0x29FFFFFF; lo = 0x08FFFFFF }
            Style.HIGHLIGHT -> { glow = 0x40FFFFFF; rim = 0xF2FFFFFF.toInt(); hi = 0x52FFFFFF; lo = 0x24FFFFFF }
        }

        // (1) Base, clipped to the shape: vertical gradient, a radial sheen from
        // the top-left, and a dark fade along the bottom.
        val save = b.save()
        // The clip keeps the base gradients and the inner glow strokes inside the shape.
        b.clipPath(rr)
        paint.shader = LinearGradient(0f, 0f, 0f, hf, hi, lo, Shader.TileMode.CLAMP)
        b.drawRect(roundRect, paint)
        // The sheen centre is on the top edge at 12% of the width, with a radius of 0.75 of the
        // longer side.
        paint.shader = RadialGradient(
            wf * 0.12f, 0f, maxOf(wf, hf) * 0.75f,
            intArrayOf(0x2EFFFFFF, 0x0AFFFFFF, 0x00FFFFFF), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
        b.drawRect(roundRect, paint)
        // The shade covers the lower half, capped at 90*scale; for example, scale 2 on a 400 px
        // tall region gives 180.
        val shadeH = minOf(0.5f * hf, 90f * scale)
        paint.shader = LinearGradient(0f, hf - shadeH, 0f, hf, 0x00000000, 0x2E000000, Shader.TileMode.CLAMP)
        b.drawRect(0f, hf - shadeH, wf, hf, paint)
        paint.shader = null

        // (2) Soft glow along the inside of the edge, then a fainter inset ring.
        paint.style = Paint.Style.STROKE
        // The stroke is centred on the outline, and the clip hides its outer half, so the blurred
        // glow shows only inside the edge.
        paint.strokeWidth = minOf(scale * 16f, minOf(wf, hf) * 0.22f)
        paint.maskFilter = BlurMaskFilter(minOf(scale * 9f, minOf(wf, hf) * 0.12f), BlurMaskFilter.Blur.NORMAL)
        paint.color = glow
        b.drawPath(rr, paint)
        paint.strokeWidth = minOf(scale * 5f, minOf(wf, hf) * 0.08f)
        paint.maskFilter = BlurMaskFilter(minOf(scale * 5f, minOf(wf, hf) * 0.08f), BlurMaskFilter.Blur.NORMAL)
        paint.color = 0x1F000A1A
        val innerRing = Path()
        // The inset ring sits 13*scale in, capped at 18% of the shorter side, and its corner
        // radius shrinks to match, at least 1.
        val ringInset = minOf(13f * scale, minOf(wf, hf) * 0.18f)
        innerRing.addRoundRect(
            RectF(ringInset, ringInset, wf - ringInset, hf - ringInset),
            maxOf(1f, radius - ringInset), maxOf(1f, radius - ringInset), Path.Direction.CW
        )
        b.drawPath(innerRing, paint)
        paint.maskFilter = null
        // Restoring drops the clip, so the hairlines and rim below can reach the shape's edge.
        b.restoreToCount(save)

        // (3) Two offset hairlines in different tints just inside the edge.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = maxOf(1.2f, scale * 1.6f)
        if (style != Style.HIGHLIGHT) {
            val hair = maxOf(0.8f, scale * 1.1f)
            // One ring is inset by far at top-left and near at bottom-right, the other the
            // reverse, so the two tints sit diagonally apart; for example, hair 1.1 gives far 1.76
            // and near 0.22.
            val far = hair * 1.6f
            val near = hair * 0.2f
            paint.color = 0x387FE9FF
            b.drawRoundRect(RectF(far, far, wf - near, hf - near), radius, radius, paint)
            paint.color = 0x30FF9EDB
            b.drawRoundRect(RectF(near, near, wf - far, hf - far), radius, radius, paint)
        }

        // (4) Rim stroke with a diagonal light gradient.
        paint.strokeWidth = maxOf(1.6f, scale * 2.1f)
        // The paint's alpha scales the shader, so the faint colour left by the rings above is
        // made opaque first.
        paint.alpha = 255
        // The gradient runs from the top-left corner to (0.55w + 0.2h, h), so the rim colour sits
        // at the top-left and fades through two fainter stops toward the bottom.
        paint.shader = LinearGradient(
            0f, 0f, 0.55f * wf + 0.20f * hf, hf,
            intArrayOf(rim, 0x73FFFFFF, 0x2EFFFFFF, 0x99FFFFFF.toInt()),
            floatArrayOf(0f, 0.28f, 0.62f, 1f), Shader.TileMode.CLAMP
        )
        // Inset by half the stroke width so the whole stroke lies inside the shape, with the
        // radius reduced by the same amount.
        val half = paint.strokeWidth / 2f
        b.drawRoundRect(RectF(half, half, wf - half, hf - half), radius - half, radius - half, paint)
        paint.shader = null

        // (5) Specular arcs on the top-left and bottom-right corners.
        if (style != Style.HIGHLIGHT) {
            // The radius is clamped to half the shorter side so the arc's bounding square fits
            // inside the region.
            val cap = minOf(radius, minOf(wf, hf) / 2f)
            paint.strokeWidth = maxOf(1.6f, scale * 2.4f)
            paint.strokeCap = Paint.Cap.ROUND
            paint.maskFilter = BlurMaskFilter(maxOf(0.8f, scale * 1.2f), BlurMaskFilter.Blur.NORMAL)
            paint.color = 0xF2FFFFFF.toInt()
            val arcInset = paint.strokeWidth * 0.8f
            val span = cap * 2
            // Canvas angles run clockwise from 3 o'clock, so 188° to 252° traces the top-left
            // corner and 12° to 68° traces the bottom-right.
            b.drawArc(RectF(arcInset, arcInset, span - arcInset, span - arcInset), 188f, 64f, false, paint)
            paint.color = 0x80FFFFFF.toInt()
            b.drawArc(
                RectF(wf - span + arcInset, hf - span + arcInset, wf - arcInset, hf - arcInset),
                12f, 56f, false, paint
            )
            paint.maskFilter = null
        }
        return bmp
    }

    /**
     * Reset and reused on every begin call.
     */
    private val frostM = Matrix()
    private val frostPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * The 4x5 colour matrix scales red, green and blue by 1.18 and adds a small offset to each,
     * leaving alpha unchanged.
     */
    private val edgePaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        // Brightens the bevel band overlay.
        colorFilter = ColorMatrixColorFilter(floatArrayOf(
            1.18f, 0f, 0f, 0f, 10f,
            0f, 1.18f, 0f, 0f, 12f,
            0f, 0f, 1.18f, 0f, 16f,
            0f, 0f, 0f, 1f, 0f
        ))
    }

    private companion object {
        /**
         * Stronger magnification than begin's default lens of 1.07, so the edge band shows the
         * frost more enlarged than the centre.
         */
        const val EDGE_LENS = 1.32f
    }
}
