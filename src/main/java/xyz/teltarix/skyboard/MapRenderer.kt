/*
 * Draws a complete map frame into a new bitmap centred on a given latitude and longitude. It
 * paints a radial water gradient, then vector layers decoded per 10° cell through CellReader and
 * projected with LocalProjection, then range rings, bearing ticks and collision-checked airport
 * and city labels. render works out which cells can reach the screen and feeds each cell's
 * features through a local Drawer sink. Every Drawer shares one Path, one scratch array and one
 * pair of paints, and the layers are drawn in a fixed bottom-to-top order. The finished frame goes
 * to frost for a downsampled, blurred copy, and both bitmaps return in a MapFrame.
 */
package xyz.teltarix.skyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders the map background: a radial ocean gradient, the land, urban, lake
 * and linework layers read via [CellReader], range rings, airport and city
 * labels, plus a frosted, downscaled copy of the frame.
 */
object MapRenderer {

    // ── Theme palette ─────────────────────────────────────────────────────────
    const val OCEAN_CENTER = 0xFF0A1830.toInt()
    const val OCEAN_EDGE = 0xFF040A14.toInt()
    const val LAND = 0xFF0F1B2D.toInt()
    const val COUNTRY = 0xFF50709E.toInt()
    const val STATE = 0xFF2D4263.toInt()
    const val URBAN = 0xFF2A2D38.toInt()
    const val RIVER = 0xFF0A1B33.toInt()
    const val LAKE = 0xFF081526.toInt()
    const val COAST = 0xFF35598A.toInt()
    const val ROAD = 0xFF1C2B44.toInt()

    /**
     * cx and cy are the screen point of lat0 and lon0, and ppm turns the miles written by
     * LocalProjection.toMiles into pixels. Screen y grows downward, so the second offset is
     * subtracted. Everything draws onto one canvas, so the order of calls below is the stacking
     * order.
     */
    @Suppress("LongParameterList")
    fun render(
        store: MapStore,
        lat0: Double, lon0: Double,
        w: Int, h: Int,
        cx: Float, cy: Float, ppm: Float,
        rangeMi: Int,
        units: Units
    ): MapFrame {
        val s = h / 1080f                 // scale for pen widths and text, relative to a 1080 px tall frame
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val proj = LocalProjection(lat0, lon0)

        // ── Bathymetric water: a radial depth gradient, deep toward the edge ──
        c.drawRect(
            0f, 0f, w.toFloat(), h.toFloat(),
            Paint().apply {
                // The gradient radius is 0.75 of the longer side, and with CLAMP the edge colour
                // simply continues beyond it.
                shader = RadialGradient(
                    cx, cy, max(w, h) * 0.75f,
                    OCEAN_CENTER, OCEAN_EDGE, Shader.TileMode.CLAMP
                )
            }
        )

        // ── What we need: visible radius (+ margin) in both directions ──
        val farX = max(cx, w - cx)
        val farY = max(cy, h - cy)
        // Miles from the centre to the farthest screen corner, plus 30 so features starting just
        // off screen still have their cells loaded. Example: 1920x1080, centred, ppm 4 gives
        // sqrt(960²+540²)/4 ≈ 275, so rMi ≈ 305.
        val rMi = sqrt(farX * farX + farY * farY) / ppm + 30.0
        // Cell ranges: 10° cells, x counted from lon + 180, y from lat + 90.
        val mLat = rMi / 69.0
        // A mile spans more degrees of longitude as cos(latitude) shrinks. The 0.05 floor keeps
        // the divisor from reaching zero near the poles, and the 180 cap limits the span to the
        // whole globe. Example: rMi 305 at lat0 60 gives 305/(0.5·69.17) ≈ 8.8°.
        val mLon = min(180.0, rMi / (max(0.05, cos(Math.toRadians(lat0))) * 69.17))
        val loLat = max(-90.0, lat0 - mLat)
        // Kept just below 90 so floor((lat+90)/10) stays at 17, the top row.
        val hiLat = min(89.999, lat0 + mLat)
        val loLon = lon0 - mLon
        val hiLon = lon0 + mLon
        val cyMin = floor((loLat + 90.0) / MapStore.CELL_DEG).toInt().coerceIn(0, 17)
        val cyMax = floor((hiLat + 90.0) / MapStore.CELL_DEG).toInt().coerceIn(0, 17)
        // Longitude indices are left unclamped, so a span across the antimeridian yields k below 0
        // or above 35.
        val cxMin = floor((loLon + 180.0) / MapStore.CELL_DEG).toInt()
        val cxMax = floor((hiLon + 180.0) / MapStore.CELL_DEG).toInt()
        val cells = ArrayList<IntArray>()
        val seen = HashSet<Int>()
        for (ccy in cyMin..cyMax) for (k in cxMin..cxMax) {
            // The double modulo maps any k, negatives included, into 0..35: k = -1 becomes 35 and
            // k = 36 becomes 0. seen drops a cell reached twice; the key is unique because ccy
            // never exceeds 17.
            val ccx = ((k % 36) + 36) % 36
            if (seen.add(ccx * 100 + ccy)) cells.add(intArrayOf(ccx, ccy))
        }

        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Shared by every Drawer and rewound per feature, so only one feature's path exists at a
        // time and Drawers must run one after another.
        val path = Path()
        val tmp = FloatArray(2)
        // Screen rectangle grown by 8 px; a feature whose projected box misses it is not drawn.
        val bounds = RectF(-8f, -8f, w + 8f, h + 8f)

        // Projects one cell's features to screen and draws each one that touches the screen.
        class Drawer(val ix: Int, val iy: Int, val closed: Boolean, val paint: Paint) : CellReader.Sink {
            // Vertex units run 0..65535 across the 10° cell from its south-west corner, as emit
            // converts them.
            val cellLon = ix * MapStore.CELL_DEG - 180.0
            val cellLat = iy * MapStore.CELL_DEG - 90.0
            // Running screen bounding box of the current feature; any stays false until the first
            // point is emitted.
            var any = false; var minX = 0f; var maxX = 0f; var minY = 0f; var maxY = 0f
            private fun emit(ux: Double, uy: Double, first: Boolean) {
                proj.toMiles(cellLat + uy / MapStore.UNIT * MapStore.CELL_DEG, cellLon + ux / MapStore.UNIT * MapStore.CELL_DEG, tmp)
                val x = cx + tmp[0] * ppm; val y = cy - tmp[1] * ppm
                if (first) path.moveTo(x, y) else path.lineTo(x, y)
                if (any) {
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                    if (y < minY) minY = y; if (y > maxY) maxY = y
                } else { minX = x; maxX = x; minY = y; maxY = y; any = true }
            }
            // Every ring of one feature goes into the same path, so with EVEN_ODD the inner rings
            // become holes.
            override fun beginFeature() { path.rewind(); any = false }
            override fun ring(buf: IntArray, count: Int) {
                if (count < 2) return
                // Closed rings take one extra step back to vertex 0, so the closing edge is also
                // checked for densifying before path.close.
                val steps = if (closed) count + 1 else count
                var px = 0; var py = 0
                for (j in 0 until steps) {
                    val mod = j % count
                    // Here ix and iy are vertex coordinates and shadow the Drawer's cell indices.
                    val ix = buf[mod * 2]; val iy = buf[mod * 2 + 1]
                    // Densify edges running along the cell border so they follow the projection.
                    if (j > 0 && closed &&
                        ((ix == px && (ix == 0 || ix == 65535)) ||
                            (iy == py && (iy == 0 || iy == 65535)))) {
                        // Adds one point per 1638 units of edge length: a full 65535 edge gets 40,
                        // and an edge shorter than 1638 gets none.
                        val steps2 = max(abs(ix - px), abs(iy - py)) / 1638
                        for (k in 1..steps2) {
                            val t = k.toDouble() / (steps2 + 1)
                            emit(
                                px + (ix - px) * t,
                                py + (iy - py) * t, false
                            )
                        }
                    }
                    // The extra step emits nothing and closes the subpath; j == 0 starts a new
                    // subpath with moveTo.
                    if (j < count) emit(ix.toDouble(), iy.toDouble(), j == 0) else path.close()
                    px = ix; py = iy
                }
            }
            override fun endFeature() {
                // Culling uses the bounding box only; a feature whose box meets the screen is
                // drawn whole, and the canvas clips the rest.
                if (any && !(maxX < bounds.left || minX > bounds.right ||
                        maxY < bounds.top || minY > bounds.bottom)) c.drawPath(path, paint)
            }
        }

        // Reads one layer from every listed cell; cells the store returns as null are skipped.
        fun layer(layer: Int, closed: Boolean, paint: Paint) {
            path.fillType = if (closed) Path.FillType.EVEN_ODD else Path.FillType.WINDING
            for (cell in cells) {
                val buf = store.cell(cell[0], cell[1]) ?: continue
                CellReader(buf).read(layer, Drawer(cell[0], cell[1], closed, paint))
            }
        }

        // The 1.2 px outline in the fill colour widens each polygon slightly, so pieces split at
        // cell borders overlap instead of leaving hairline seams. Unlike the strokes, it is not
        // scaled by s.
        fill.style = Paint.Style.FILL_AND_STROKE
        fill.strokeWidth = 1.2f
        fill.strokeJoin = Paint.Join.ROUND
        fill.color = LAND
        // Order matters: land first, then urban areas, then lakes painted over both.
        layer(MapStore.LAND, true, fill)
        fill.color = URBAN
        layer(MapStore.URBAN, true, fill)
        fill.color = LAKE
        layer(MapStore.LAKES, true, fill)

        stroke.color = RIVER
        stroke.strokeWidth = 1.3f * s
        // Line layers are open, so Drawer neither densifies nor closes them and the path uses
        // WINDING.
        layer(MapStore.RIVERS, false, stroke)
        stroke.color = ROAD
        stroke.strokeWidth = 1.1f * s
        layer(MapStore.ROADS, false, stroke)

        // ── State / provincial borders (below the national boundary) ──
        stroke.color = STATE
        stroke.strokeWidth = 1.3f * s
        // The dash pattern scales with s. It is cleared right after so later layers on the shared
        // stroke paint stay solid.
        stroke.pathEffect = DashPathEffect(floatArrayOf(7f * s, 6f * s), 0f)
        layer(MapStore.STATE, false, stroke)
        stroke.pathEffect = null

        stroke.color = COUNTRY
        stroke.strokeWidth = 1.8f * s
        layer(MapStore.COUNTRY, false, stroke)
        stroke.color = COAST
        stroke.strokeWidth = 1.5f * s
        layer(MapStore.COAST, false, stroke)

        // ── Graticule + airports + cities ──
        drawRings(c, cx, cy, ppm, rangeMi, units, s, w, h)
        drawLabels(c, store, proj, lat0, lon0, cx, cy, ppm, rangeMi, s, w, h, rMi)
        // frost works at 1/5 size, and the same factor 5 goes into MapFrame with both bitmaps.
        val frosted = frost(bmp, 5)
        return MapFrame(bmp, frosted, 5, lat0, lon0, ppm, cx, cy, rangeMi)
    }

    // ── Graticule ────────────────────────────────────────────────────────────

    fun distanceLabel(mi: Float, units: Units): String = when (units) {
        // Converts statute miles and rounds; e.g. 100 mi shows as 161 km or 87 nm.
        Units.IMPERIAL -> "${mi.roundToInt()} mi"
        Units.METRIC -> "${(mi * Geo.KM_PER_MI).roundToInt()} km"
        Units.AVIATION -> "${(mi / Geo.MI_PER_NM).roundToInt()} nm"
    }

    /**
     * R is the range radius in pixels. Everything here is drawn over the finished map layers.
     */
    private fun drawRings(
        c: Canvas, cx: Float, cy: Float, ppm: Float, rangeMi: Int, units: Units, s: Float, w: Int, h: Int
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val R = rangeMi * ppm

        // Dim everything outside the range circle; the disc itself stays unpainted.
        val shade = Path().apply {
            // EVEN_ODD makes the circle a hole in the rectangle, so only the area outside R is
            // dimmed.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
            addCircle(cx, cy, R, Path.Direction.CW)
        }
        p.style = Paint.Style.FILL
        p.color = 0x8C02060C.toInt()
        c.drawPath(shade, p)

        p.style = Paint.Style.STROKE
        val step = ringStep(rangeMi)
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = 17f * s
            textAlign = Paint.Align.CENTER
            color = 0x80BFD4F2.toInt()
            letterSpacing = 0.06f
        }

        var r = step
        // Rings stop below rangeMi because the boundary is drawn separately. Example: range 100
        // gives step 25 and rings at 25, 50 and 75.
        while (r < rangeMi) {
            p.color = 0x1FBFD4F2 // faint rings inside the range
            p.strokeWidth = 1.2f * s
            val rp = r * ppm
            c.drawCircle(cx, cy, rp, p)
            val text = distanceLabel(r.toFloat(), units)
            val tw = label.measureText(text)
            // Rounded chip behind the ring label.
            c.drawRoundRect(
                RectF(cx - tw / 2 - 9 * s, cy - rp - 12 * s, cx + tw / 2 + 9 * s, cy - rp + 12 * s),
                12 * s, 12 * s,
                Paint().apply { color = 0xD90B1626.toInt() }
            )
            // The baseline sits 6·s below the ring, so the text lands roughly centred on the ring
            // inside its 24·s tall chip.
            c.drawText(text, cx, cy - rp + 6 * s, label)
            r += step
        }

        // Visible-range boundary: a bright ring plus a faint wide halo just outside it.
        p.color = 0x59CFE2FF
        p.strokeWidth = 2.0f * s
        c.drawCircle(cx, cy, R, p)
        p.color = 0x24CFE2FF
        p.strokeWidth = 7f * s
        c.drawCircle(cx, cy, R + 5f * s, p)

        // Bearing ticks every 5°, longer every 30°; none at the cardinals, which get letters.
        p.strokeWidth = 1.6f * s
        p.strokeCap = Paint.Cap.ROUND
        // Angles run clockwise from the top: x adds sin and y subtracts cos, so 90° is at the
        // right. Each tick reaches inward from R by tl.
        for (deg in 0 until 360 step 5) {
            val major = deg % 30 == 0
            // Multiples of 90 draw nothing, leaving room for the letters; other multiples of 30
            // get the long tick.
            if (deg % 90 == 0) continue
            val a = Math.toRadians(deg.toDouble())
            val tl = if (major) 14f * s else 6f * s
            p.color = if (major) 0x99CFE2FF.toInt() else 0x4DCFE2FF
            c.drawLine(
                cx + sin(a).toFloat() * (R - tl), cy - cos(a).toFloat() * (R - tl),
                cx + sin(a).toFloat() * R, cy - cos(a).toFloat() * R, p
            )
        }

        // Cardinal letters just inside the boundary.
        label.textSize = 22f * s
        label.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        val cards = arrayOf("N", "E", "S", "W")
        for (i in cards.indices) {
            // i·90° puts N, E, S and W at top, right, bottom and left, 24·s inside the boundary.
            val a = Math.toRadians(90.0 * i)
            val tx = cx + sin(a).toFloat() * (R - 24f * s)
            val ty = cy - cos(a).toFloat() * (R - 24f * s)
            label.color = if (cards[i] == "N") 0xFFFFD27A.toInt() else 0xCCD6E6FF.toInt()
            c.drawText(cards[i], tx, ty + 8 * s, label)
        }

        // Range at the 45° (NE) corner.
        label.textSize = 17f * s
        label.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        label.color = 0xB3D6E6FF.toInt()
        val a = Math.toRadians(45.0)
        val tx = cx + sin(a).toFloat() * (R - 26f * s)
        val ty = cy - cos(a).toFloat() * (R - 26f * s)
        c.drawText(distanceLabel(rangeMi.toFloat(), units), tx, ty + 6 * s, label)
    }

    // ── Airport markers + occasional city labels ─────────────────────────────

    private fun drawLabels(
        c: Canvas, store: MapStore, proj: LocalProjection,
        lat0: Double, lon0: Double, cx: Float, cy: Float, ppm: Float, rangeMi: Int,
        s: Float, w: Int, h: Int, rMi: Double
    ) {
        // Placement is greedy: each accepted box joins placed, and any later label whose box
        // intersects one is dropped. Airports are placed first, so they beat cities, and earlier
        // list entries beat later ones.
        val tmp = FloatArray(2)
        val placed = ArrayList<RectF>() // label collision boxes, screen px
        fun free(r: RectF): Boolean = placed.none { RectF.intersects(it, r) }
        // Latitude prefilter in degrees: points farther north or south than the load radius plus
        // 0.2° are skipped before projecting.
        val bandLat = rMi / 69.0 + 0.2
        // Markers may sit up to 30·s beyond the range circle; a 20 px screen margin is also
        // enforced.
        val rangePx = rangeMi * ppm + 30f * s

        // Each label is drawn twice: a dark stroked halo, then the fill.
        val txt = Paint(Paint.ANTI_ALIAS_FLAG)
        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND
            color = 0xD9071019.toInt()
        }
        val dot = Paint(Paint.ANTI_ALIAS_FLAG)

        // ── Airports: large ones in the first pass, small ones in the second. ──
        val airportFont = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        txt.typeface = airportFont
        halo.typeface = airportFont
        var shown = 0
        // Two passes over one list: pass 0 takes only large airports, pass 1 only the rest.
        for (pass in 0..1) for (a in store.airports) {
            if (a.large != (pass == 0)) continue
            if (a.iata.isEmpty() || abs(a.lat - lat0) > bandLat) continue
            proj.toMiles(a.lat, a.lon, tmp)
            val x = cx + tmp[0] * ppm; val y = cy - tmp[1] * ppm
            if (x < 20 || y < 20 || x > w - 20 || y > h - 20) continue
            val dx = x - cx; val dy = y - cy
            if (sqrt(dx * dx + dy * dy) > rangePx) continue
            val fsize = (if (a.large) 19f else 15f) * s
            txt.textSize = fsize; halo.textSize = fsize; halo.strokeWidth = 4f * s
            val tw = txt.measureText(a.iata)
            val box = RectF(x - 9 * s, y - fsize * 0.70f, x + 12 * s + tw, y + fsize * 0.60f)
            // Only small airports are capped. In pass 1, one is accepted only while shown, large
            // ones included, is at most 26.
            if (!free(box) || (pass == 1 && shown > 26)) continue
            placed.add(box)
            shown++
            val color = if (a.large) 0xFFA9C8F5.toInt() else 0xB38FAEDB.toInt()
            dot.style = Paint.Style.STROKE; dot.strokeWidth = 1.6f * s; dot.color = color
            val dr = (if (a.large) 5.5f else 4.0f) * s
            c.drawCircle(x, y, dr, dot) // ring
            dot.style = Paint.Style.FILL; c.drawCircle(x, y, dr * 0.35f, dot)
            txt.color = color
            // halo is a 4·s stroke drawn first, so the fill drawn after it leaves a dark outline
            // around the code.
            c.drawText(a.iata, x + 10 * s, y + fsize * 0.36f, halo)
            c.drawText(a.iata, x + 10 * s, y + fsize * 0.36f, txt)
        }

        // ── Towns & cities: a collision mask decides which names survive,
        //    so labels never overlap.
        txt.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        halo.typeface = txt.typeface
        // The count ends the loop once reached, so only the first qualifying entries of
        // store.places get labels.
        val maxLabels = when {
            rangeMi >= 200 -> 34
            else -> 26
        }
        var cities = 0
        for (cp in store.places) {
            if (cities >= maxLabels) break
            if (abs(cp.lat - lat0) > bandLat) continue
            proj.toMiles(cp.lat, cp.lon, tmp)
            val x = cx + tmp[0] * ppm; val y = cy - tmp[1] * ppm
            if (x < 20 || y < 20 || x > w - 20 || y > h - 20) continue
            val dx = x - cx; val dy = y - cy
            if (sqrt(dx * dx + dy * dy) > rangePx) continue

            // Three tiers: a million or more people or a capital, then 250,000 or more, then the
            // rest. The tier sets text size, dot and colour.
            val major = cp.pop >= 1_000_000 || cp.capital
            val notable = cp.pop >= 250_000
            val size = (if (major) 23f else if (notable) 19f else 16f) * s
            txt.textSize = size; halo.textSize = size; halo.strokeWidth = 4f * s
            val tw = txt.measureText(cp.name)
            // Try the label to the right, then to the left.
            var lx = x + 9 * s
            var box = RectF(x - 5 * s, y - size * 0.75f, x + 12 * s + tw, y + size * 0.55f)
            // Right side first; if that box collides, the mirror box on the left is tried, and the
            // city is dropped only if both collide.
            if (!free(box)) {
                lx = x - 9 * s - tw
                box = RectF(x - 12 * s - tw, y - size * 0.75f, x + 5 * s, y + size * 0.55f)
                if (!free(box)) continue
            }
            placed.add(box); cities++
            val color = if (major) 0xE6C3D2EA.toInt() else if (notable) 0xBF9DB0CC.toInt() else 0x998196B5.toInt()
            dot.style = Paint.Style.FILL; dot.color = color
            c.drawCircle(x, y, (if (major) 3.4f else 2.6f) * s, dot)
            txt.color = color
            c.drawText(cp.name, lx, y + size * 0.34f, halo)
            c.drawText(cp.name, lx, y + size * 0.34f, txt)
        }
    }

    // ── Frosting: downscale, three box-blur passes, then a saturation boost,
    //    brightening and a slight blue tint ────────────────────────────────────

    fun frost(src: Bitmap, scale: Int): Bitmap {
        // At least 1 px each way, so a source smaller than scale still yields a 1x1 result.
        val sw = max(1, src.width / scale); val sh = max(1, src.height / scale)
        val small = Bitmap.createScaledBitmap(src, sw, sh, true)
        val px = IntArray(sw * sh)
        small.getPixels(px, 0, sw, 0, 0, sw, sh)
        val tmp = IntArray(px.size)
        // Three successive box blurs approximate a smoother, Gaussian-like blur; px holds the
        // result and tmp is scratch.
        boxBlur(px, tmp, sw, sh, 3)
        boxBlur(px, tmp, sw, sh, 2)
        boxBlur(px, tmp, sw, sh, 2)
        for (i in px.indices) {
            val v = px[i]
            val r = (v shr 16) and 0xFF; val g = (v shr 8) and 0xFF; val b = v and 0xFF
            // Integer luma with weights summing to 256, so the shift by 8 keeps it within 0..255.
            val lum = (77 * r + 151 * g + 28 * b) shr 8
            // Each channel's distance from luma is scaled by 190/128, about 1.48, to boost
            // saturation. Values may leave 0..255 until the clamp below.
            val nr = lum + ((r - lum) * 190 shr 7)
            val ng = lum + ((g - lum) * 190 shr 7)
            val nb = lum + ((b - lum) * 190 shr 7)
            // Brightens by 150/128, then adds 14, 18 and 26 to red, green and blue for the tint,
            // and forces alpha opaque. Example: 100,50,50 has lum 65, saturates to 116,42,42 and
            // ends at 149,67,75.
            px[i] = (0xFF shl 24) or
                (((nr * 150 shr 7) + 14).coerceIn(0, 255) shl 16) or
                (((ng * 150 shr 7) + 18).coerceIn(0, 255) shl 8) or
                ((nb * 150 shr 7) + 26).coerceIn(0, 255)
        }
        // setPixels needs a mutable bitmap, so an immutable scaled result is copied first.
        val out = if (small.isMutable) small else small.copy(Bitmap.Config.ARGB_8888, true)
        out.setPixels(px, 0, sw, 0, 0, sw, sh)
        return out
    }

    /**
     * Separable box blur with a 2·radius+1 window: a horizontal pass from px into tmp, then a
     * vertical pass back into px. Both arrays must hold w·h pixels. Each channel is summed in its
     * own int, and coerceIn makes edges repeat the border pixel.
     */
    fun boxBlur(px: IntArray, tmp: IntArray, w: Int, h: Int, radius: Int) {
        val d = radius * 2 + 1
        for (y in 0 until h) {
            var a = 0; var rr = 0; var g = 0; var b = 0
            // Primes the sums for x = 0. Indices below 0 clamp to column 0, so with radius 2 the
            // window covers columns 0, 0, 0, 1, 2.
            for (k in -radius..radius) { val v = px[y * w + k.coerceIn(0, w - 1)]; a += v ushr 24; rr += (v shr 16) and 0xFF; g += (v shr 8) and 0xFF; b += v and 0xFF }
            for (x in 0 until w) {
                // Integer division truncates, so each pass can lower a channel by up to 1.
                tmp[y * w + x] = ((a / d) shl 24) or ((rr / d) shl 16) or ((g / d) shl 8) or (b / d)
                // Slides the window one step: the pixel at x-radius leaves and the one at
                // x+radius+1 enters, clamped at the right edge.
                val out = px[y * w + (x - radius).coerceIn(0, w - 1)]
                val inn = px[y * w + (x + radius + 1).coerceIn(0, w - 1)]
                a += (inn ushr 24) - (out ushr 24); rr += ((inn shr 16) and 0xFF) - ((out shr 16) and 0xFF)
                g += ((inn shr 8) and 0xFF) - ((out shr 8) and 0xFF); b += (inn and 0xFF) - (out and 0xFF)
            }
        }
        for (x in 0 until w) {
            var a = 0; var rr = 0; var g = 0; var b = 0
            for (k in -radius..radius) { val v = tmp[k.coerceIn(0, h - 1) * w + x]; a += v ushr 24; rr += (v shr 16) and 0xFF; g += (v shr 8) and 0xFF; b += v and 0xFF }
            for (y in 0 until h) {
                // The same sliding window runs down each column, reading tmp and writing final
                // values back to px.
                px[y * w + x] = ((a / d) shl 24) or ((rr / d) shl 16) or ((g / d) shl 8) or (b / d)
                val out = tmp[(y - radius).coerceIn(0, h - 1) * w + x]
                val inn = tmp[(y + radius + 1).coerceIn(0, h - 1) * w + x]
                a += (inn ushr 24) - (out ushr 24); rr += ((inn shr 16) and 0xFF) - ((out shr 16) and 0xFF)
                g += ((inn shr 8) and 0xFF) - ((out shr 8) and 0xFF); b += (inn and 0xFF) - (out and 0xFF)
            }
        }
    }

    /**
     * Ring spacing in miles: 50 from 200 up, 25 from 100, 10 from 50, otherwise 5.
     */
    fun ringStep(rangeMi: Int): Int = when {
        rangeMi >= 200 -> 50
        rangeMi >= 100 -> 25
        rangeMi >= 50 -> 10
        else -> 5
    }
}
