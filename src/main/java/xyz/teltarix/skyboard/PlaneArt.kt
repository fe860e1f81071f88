/*
 * Draws top-down vector art of aircraft, a helicopter and a balloon on an Android Canvas, plus a
 * colored tail badge. Each Shape gets a Geom of unit-space paths built once by build, cached in
 * geoms and later scaled and moved into place through the shared mtx and scratch objects. draw
 * paints the layers in a fixed order: shadow, outline, wings, tips, stabilizers, engines, intakes,
 * fuselage, then livery zones clipped to the fuselage, top intakes, fin, cockpit, propellers and
 * rotor. The color helpers pick the livery tints and text contrast, and signature picks one vivid
 * livery color. Because mtx and scratch are shared, draw is synchronized.
 */
package xyz.teltarix.skyboard

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

/**
 * Vector aircraft art, one template per Shape.
 *
 * The aircraft is oriented nose-up in +/-0.5 unit space and transformed into the caller's
 * coordinates. Geometry is built once per Shape and cached.
 */
internal object PlaneArt {
    /**
     * Lazy cache indexed by Shape.ordinal, so it has exactly one slot per enum constant. A slot
     * stays null until that shape is first drawn.
     */
    private val geoms = arrayOfNulls<Geom>(Shape.values().size)
    /**
     * Reused output of transformPath. Its contents stay valid only until the next transformPath
     * call, so each result must be drawn or clipped at once.
     */
    private val scratch = Path()
    /**
     * Unit-to-canvas transform, reset and rebuilt at the start of every draw call.
     */
    private val mtx = Matrix()
    private const val OUTLINE: Int = 0xF205090F.toInt()
    private const val WING: Int = 0xFFC9CFD9.toInt()
    private const val WING_SHADE: Int = 0xFF9EA7B5.toInt()
    private const val INTAKE: Int = 0xFF2A313C.toInt()
    private const val GLASS: Int = 0xFF18202C.toInt()
    /**
     * Vertical offset of the rotor hub in unit space. A negative value moves the hub toward the
     * nose, so with size 100 the hub sits 10 pixels above cy.
     */
    const val ROTOR_Y: Float = -0.10f

    /**
     * All layers of one shape in nose-up unit space, where y grows toward the tail. Paths that a
     * shape leaves empty draw nothing.
     */
    private class Geom {
        val fuselage = Path()
        val wings = Path()
        val tips = Path()
        val stabs = Path()
        val fin = Path()
        val engines = Path()
        val intakes = Path()
        /**
         * Intakes that sit on top of the body, such as TRI's centerline engine. draw paints them
         * over the fuselage and its livery zones.
         */
        val topIntakes = Path()
        val cockpit = Path()
        val props = Path()
        val band = Path()
        val tailZone = Path()
        val noseZone = Path()
        val silhouette = Path()
        /**
         * Half-width of the fuselage. draw also uses it to place the light and dark strips over
         * the fuselage, even for shapes whose fuselage is not built from it.
         */
        var fw: Float = 0.05f
        /**
         * When true, the wings are filled with the body color darkened to 90% instead of the fixed
         * wing grey, and the wing shading is skipped.
         */
        var wingsUseBody: Boolean = false
        /**
         * A value above zero makes draw add a rotor disc of this radius, in units of size.
         */
        var rotorR: Float = 0f
        var rotorY: Float = 0f
        /**
         * Makes draw hand the whole drawing to drawBalloon, which ignores the other paths.
         */
        var balloon: Boolean = false
    }

    /**
     * The cache fill is not locked on its own. It is safe only because draw, the sole caller, is
     * synchronized.
     */
    private fun geom(shape: Shape): Geom = geoms[shape.ordinal] ?: build(shape).also { geoms[shape.ordinal] = it }

    /**
     * Traces a closed, left-right symmetric body. A cubic curve rounds the nose over noseLen, the
     * sides run straight, and a second cubic tapers the tail to a point over tailLen. For NARROW,
     * the straight sides run from y = -0.5 + 0.15 = -0.35 to 0.5 - 0.26 = 0.24.
     */
    private fun fuselage(
        p: Path,
        fw: Float,
        nose: Float,
        tail: Float,
        noseLen: Float,
        tailLen: Float,
    ) {
        p.moveTo(0f, nose)
        p.cubicTo(fw * 0.80f, nose, fw, nose + noseLen * 0.45f, fw, nose + noseLen)
        p.lineTo(fw, tail - tailLen)
        p.cubicTo(fw, tail - tailLen * 0.45f, fw * 0.34f, tail - tailLen * 0.06f, 0f, tail)
        p.cubicTo(-fw * 0.34f, tail - tailLen * 0.06f, -fw, tail - tailLen * 0.45f, -fw, tail - tailLen)
        p.lineTo(-fw, nose + noseLen)
        p.cubicTo(-fw, nose + noseLen * 0.45f, -fw * 0.80f, nose, 0f, nose)
        p.close()
    }

    /**
     * Adds one closed quadrilateral per side, mirrored by sign. The leading edge runs from rootLE
     * at the root to rootLE + sweep at the tip, and the trailing edge closes back to rootLE +
     * rootChord.
     */
    private fun surfaces(
        p: Path,
        rootX: Float,
        half: Float,
        rootLE: Float,
        rootChord: Float,
        tipChord: Float,
        sweep: Float,
        kink: Float,
    ) {
        for (sign in floatArrayOf(1f, -1f)) {
            p.moveTo(sign * rootX, rootLE)
            p.lineTo(sign * half, rootLE + sweep)
            p.lineTo(sign * half, rootLE + sweep + tipChord)
            // With kink set, an extra vertex is put on the trailing edge at that fraction of the
            // span and pulled forward by 20% of rootChord. For NARROW this gives x = 0.026 + 0.444
            // * 0.34 ≈ 0.177 and y ≈ 0.095 - 0.043 ≈ 0.052.
            if (kink > 0f) {
                p.lineTo(
                    sign * (rootX + (half - rootX) * kink),
                    rootLE + rootChord + (rootLE + sweep + tipChord - (rootLE + rootChord)) * kink - rootChord * 0.20f,
                )
            }
            p.lineTo(sign * rootX, rootLE + rootChord)
            p.close()
        }
    }

    /**
     * Builds the outer frac of each wing, using the same edge lines as surfaces so that the tip
     * fits inside the wing. Because t works out to 1 - frac, NARROW with frac 0.13 gives innerX ≈
     * 0.412 and innerLE = -0.135 + 0.215 * 0.87 ≈ 0.052.
     */
    private fun tips(
        p: Path,
        rootX: Float,
        half: Float,
        rootLE: Float,
        rootChord: Float,
        tipChord: Float,
        sweep: Float,
        frac: Float,
    ) {
        val innerX = half - frac * (half - rootX)
        val t = (innerX - rootX) / (half - rootX)
        val innerLE = rootLE + sweep * t
        val innerTE = rootLE + rootChord + (rootLE + sweep + tipChord - (rootLE + rootChord)) * t
        for (sign in floatArrayOf(1f, -1f)) {
            p.moveTo(sign * innerX, innerLE)
            p.lineTo(sign * half, rootLE + sweep)
            p.lineTo(sign * half, rootLE + sweep + tipChord)
            p.lineTo(sign * innerX, innerTE)
            p.close()
        }
    }

    /**
     * A vertical round rect of width 2r with corner radius r, so both ends are fully rounded
     * whenever len is at least 2r.
     */
    private fun capsule(
        p: Path,
        x: Float,
        y0: Float,
        len: Float,
        r: Float,
    ) {
        p.addRoundRect(RectF(x - r, y0, x + r, y0 + len), r, r, Path.Direction.CW)
    }

    /**
     * Adds a mirrored pair of engine capsules. Each gets a dark intake oval 1.44r wide near its
     * forward end, between y0 + 0.12r and y0 + 1.15r.
     */
    private fun nacelle(
        g: Geom,
        x: Float,
        y0: Float,
        len: Float,
        r: Float,
    ) {
        capsule(g.engines, x, y0, len, r)
        capsule(g.engines, -x, y0, len, r)
        g.intakes.addOval(
            RectF(x - r * 0.72f, y0 + r * 0.12f, x + r * 0.72f, y0 + r * 1.15f),
            Path.Direction.CW,
        )
        g.intakes.addOval(
            RectF(-x - r * 0.72f, y0 + r * 0.12f, -x + r * 0.72f, y0 + r * 1.15f),
            Path.Direction.CW,
        )
    }

    /**
     * Like nacelle but without intakes. Instead it adds a propeller stroke of half-length prop
     * just behind each capsule's front edge.
     */
    private fun propNacelle(
        g: Geom,
        x: Float,
        y0: Float,
        len: Float,
        r: Float,
        prop: Float,
    ) {
        capsule(g.engines, x, y0, len, r)
        capsule(g.engines, -x, y0, len, r)
        g.props.moveTo(x - prop, y0 + 0.004f)
        g.props.lineTo(x + prop, y0 + 0.004f)
        g.props.moveTo(-x - prop, y0 + 0.004f)
        g.props.lineTo(-x + prop, y0 + 0.004f)
    }

    /**
     * A crescent windshield bounded by two quadratic arcs. The outer arc spans ±0.66 fw and the
     * inner arc ±0.52 fw, and it bulges toward the nose.
     */
    private fun cockpit(
        g: Geom,
        fw: Float,
        y: Float,
    ) {
        g.cockpit.moveTo(-fw * 0.66f, y + 0.016f)
        g.cockpit.quadTo(0f, y - 0.034f, fw * 0.66f, y + 0.016f)
        g.cockpit.lineTo(fw * 0.52f, y + 0.036f)
        g.cockpit.quadTo(0f, y - 0.006f, -fw * 0.52f, y + 0.036f)
        g.cockpit.close()
    }

    /**
     * The band is a chevron strip 0.044 tall that points toward the nose. It is 1.4 fw wide on
     * each side, wider than the body, so draw's fuselage clip gives it its edges.
     */
    private fun tailPaint(
        g: Geom,
        fw: Float,
        start: Float,
    ) {
        val half = fw * 1.4f
        g.band.moveTo(-half, start - 0.022f)
        g.band.lineTo(0f, start - 0.070f)
        g.band.lineTo(half, start - 0.022f)
        g.band.lineTo(half, start + 0.022f)
        g.band.lineTo(0f, start - 0.026f)
        g.band.lineTo(-half, start + 0.022f)
        g.band.close()
        // Starts on the band's rear edge and runs to y = 0.70, past every fuselage tail. It
        // therefore depends on the fuselage clip in draw to take the body's outline.
        g.tailZone.moveTo(-half, start + 0.022f)
        g.tailZone.lineTo(0f, start - 0.026f)
        g.tailZone.lineTo(half, start + 0.022f)
        g.tailZone.lineTo(half, 0.70f)
        g.tailZone.lineTo(-half, 0.70f)
        g.tailZone.close()
    }

    /**
     * A thin triangle with its apex at start and a base 2w wide at end. draw paints it after the
     * clip is restored, so it is not trimmed to the fuselage.
     */
    private fun fin(
        g: Geom,
        start: Float,
        end: Float,
        w: Float,
    ) {
        g.fin.moveTo(0f, start)
        g.fin.lineTo(w, end)
        g.fin.lineTo(-w, end)
        g.fin.close()
    }

    /**
     * Fills a fresh Geom with fixed unit-space numbers for each shape. Parts a shape does not call
     * stay empty, such as fin for TRI and GLIDER, engines for the props, and band for FIGHTER and
     * HELI.
     */
    private fun build(shape: Shape): Geom {
        val g = Geom()
        when (shape) {
            Shape.NARROW -> {
                g.fw = 0.052f
                fuselage(g.fuselage, g.fw, -0.50f, 0.50f, 0.15f, 0.26f)
                surfaces(g.wings, g.fw * 0.5f, 0.47f, -0.135f, 0.215f, 0.045f, 0.215f, 0.34f)
                tips(g.tips, g.fw * 0.5f, 0.47f, -0.135f, 0.215f, 0.045f, 0.215f, 0.13f)
                surfaces(g.stabs, g.fw * 0.3f, 0.19f, 0.33f, 0.105f, 0.040f, 0.085f, 0f)
                nacelle(g, 0.165f, -0.155f, 0.135f, 0.033f)
                cockpit(g, g.fw, -0.43f)
                tailPaint(g, g.fw, 0.23f)
                fin(g, 0.30f, 0.475f, 0.011f)
            }

            Shape.WIDE -> {
                g.fw = 0.058f
                fuselage(g.fuselage, g.fw, -0.50f, 0.50f, 0.14f, 0.25f)
                surfaces(g.wings, g.fw * 0.5f, 0.495f, -0.150f, 0.245f, 0.040f, 0.260f, 0.32f)
                tips(g.tips, g.fw * 0.5f, 0.495f, -0.150f, 0.245f, 0.040f, 0.260f, 0.11f)
                surfaces(g.stabs, g.fw * 0.3f, 0.21f, 0.32f, 0.115f, 0.040f, 0.100f, 0f)
                nacelle(g, 0.175f, -0.165f, 0.155f, 0.043f)
                cockpit(g, g.fw, -0.435f)
                tailPaint(g, g.fw, 0.22f)
                fin(g, 0.29f, 0.475f, 0.012f)
            }

            Shape.QUAD -> {
                g.fw = 0.060f
                fuselage(g.fuselage, g.fw, -0.50f, 0.50f, 0.14f, 0.25f)
                surfaces(g.wings, g.fw * 0.5f, 0.495f, -0.160f, 0.260f, 0.040f, 0.280f, 0.32f)
                tips(g.tips, g.fw * 0.5f, 0.495f, -0.160f, 0.260f, 0.040f, 0.280f, 0.10f)
                surfaces(g.stabs, g.fw * 0.3f, 0.22f, 0.32f, 0.120f, 0.040f, 0.100f, 0f)
                nacelle(g, 0.150f, -0.190f, 0.130f, 0.034f)
                nacelle(g, 0.295f, -0.090f, 0.120f, 0.032f)
                cockpit(g, g.fw, -0.435f)
                tailPaint(g, g.fw, 0.22f)
                fin(g, 0.29f, 0.475f, 0.012f)
            }

            Shape.TRI -> {
                g.fw = 0.060f
                fuselage(g.fuselage, g.fw, -0.50f, 0.50f, 0.14f, 0.22f)
                surfaces(g.wings, g.fw * 0.5f, 0.470f, -0.130f, 0.250f, 0.040f, 0.260f, 0.32f)
                tips(g.tips, g.fw * 0.5f, 0.470f, -0.130f, 0.250f, 0.040f, 0.260f, 0.10f)
                surfaces(g.stabs, g.fw * 0.3f, 0.21f, 0.33f, 0.115f, 0.040f, 0.100f, 0f)
                nacelle(g, 0.170f, -0.150f, 0.150f, 0.040f)
                // A third engine on the centerline at the rear, with its own small intake oval,
                // added on top of the mirrored pair. The body covers that engine, so its intake is
                // a top intake.
                capsule(g.engines, 0f, 0.340f, 0.150f, 0.036f)
                g.topIntakes.addOval(RectF(-0.026f, 0.345f, 0.026f, 0.385f), Path.Direction.CW)
                cockpit(g, g.fw, -0.435f)
                tailPaint(g, g.fw, 0.22f)
            }

            Shape.REARJET -> {
                g.fw = 0.047f
                fuselage(g.fuselage, g.fw, -0.50f, 0.50f, 0.15f, 0.20f)
                surfaces(g.wings, g.fw * 0.5f, 0.370f, -0.040f, 0.170f, 0.040f, 0.170f, 0.30f)
                tips(g.tips, g.fw * 0.5f, 0.370f, -0.040f, 0.170f, 0.040f, 0.170f, 0.14f)
                surfaces(g.stabs, 0.006f, 0.155f, 0.395f, 0.085f, 0.035f, 0.055f, 0f)
                // Places the nacelles just outside the fuselage half-width, 0.034 beyond fw, and
                // toward the tail, at y0 = 0.195.
                nacelle(g, g.fw + 0.034f, 0.195f, 0.150f, 0.031f)
                cockpit(g, g.fw, -0.430f)
                tailPaint(g, g.fw, 0.21f)
                fin(g, 0.31f, 0.490f, 0.012f)
            }

            Shape.BIZJET -> {
                g.fw = 0.054f
                fuselage(g.fuselage, g.fw, -0.50f, 0.48f, 0.19f, 0.22f)
                surfaces(g.wings, g.fw * 0.5f, 0.440f, -0.070f, 0.180f, 0.040f, 0.160f, 0.28f)
                tips(g.tips, g.fw * 0.5f, 0.440f, -0.070f, 0.180f, 0.040f, 0.160f, 0.13f)
                surfaces(g.stabs, 0.006f, 0.180f, 0.375f, 0.090f, 0.035f, 0.060f, 0f)
                nacelle(g, g.fw + 0.038f, 0.130f, 0.170f, 0.035f)
                cockpit(g, g.fw, -0.400f)
                tailPaint(g, g.fw, 0.20f)
                fin(g, 0.30f, 0.470f, 0.012f)
            }

            Shape.TWINPROP -> {
                g.fw = 0.052f
                fuselage(g.fuselage, g.fw, -0.50f, 0.50f, 0.15f, 0.24f)
                surfaces(g.wings, g.fw * 0.5f, 0.490f, -0.100f, 0.135f, 0.065f, 0.025f, 0f)
                tips(g.tips, g.fw * 0.5f, 0.490f, -0.100f, 0.135f, 0.065f, 0.025f, 0.12f)
                surfaces(g.stabs, 0.006f, 0.200f, 0.385f, 0.085f, 0.045f, 0.030f, 0f)
                propNacelle(g, 0.165f, -0.200f, 0.200f, 0.031f, 0.085f)
                cockpit(g, g.fw, -0.430f)
                tailPaint(g, g.fw, 0.23f)
                fin(g, 0.31f, 0.485f, 0.011f)
            }

            Shape.QUADPROP -> {
                g.fw = 0.060f
                fuselage(g.fuselage, g.fw, -0.50f, 0.50f, 0.13f, 0.26f)
                surfaces(g.wings, g.fw * 0.5f, 0.495f, -0.120f, 0.150f, 0.070f, 0.030f, 0f)
                tips(g.tips, g.fw * 0.5f, 0.495f, -0.120f, 0.150f, 0.070f, 0.030f, 0.10f)
                surfaces(g.stabs, 0.006f, 0.220f, 0.370f, 0.095f, 0.050f, 0.030f, 0f)
                propNacelle(g, 0.140f, -0.210f, 0.180f, 0.028f, 0.065f)
                propNacelle(g, 0.285f, -0.200f, 0.170f, 0.027f, 0.065f)
                cockpit(g, g.fw, -0.440f)
                tailPaint(g, g.fw, 0.23f)
                fin(g, 0.30f, 0.485f, 0.012f)
            }

            Shape.LIGHT -> {
                g.fw = 0.062f
                // This body starts at y = -0.36 rather than -0.5, which leaves room for the
                // propeller stroke at y = -0.365 just ahead of it.
                fuselage(g.fuselage, g.fw, -0.36f, 0.42f, 0.10f, 0.42f)
                surfaces(g.wings, g.fw * 0.3f, 0.500f, -0.200f, 0.165f, 0.130f, 0.012f, 0f)
                tips(g.tips, g.fw * 0.3f, 0.500f, -0.200f, 0.165f, 0.130f, 0.012f, 0.14f)
                surfaces(g.stabs, 0.006f, 0.190f, 0.300f, 0.090f, 0.065f, 0.012f, 0f)
                g.props.moveTo(-0.13f, -0.365f)
                g.props.lineTo(0.13f, -0.365f)
                cockpit(g, g.fw * 1.05f, -0.215f)
                tailPaint(g, g.fw, 0.20f)
                // A rectangle far larger than the nose. The fuselage clip in draw trims it to the
                // body ahead of y = -0.275, where it is painted in the accent color.
                g.noseZone.addRect(-0.20f, -0.60f, 0.20f, -0.275f, Path.Direction.CW)
                fin(g, 0.25f, 0.410f, 0.010f)
            }

            Shape.GLIDER -> {
                g.fw = 0.036f
                fuselage(g.fuselage, g.fw, -0.30f, 0.40f, 0.12f, 0.40f)
                surfaces(g.wings, g.fw * 0.3f, 0.500f, -0.110f, 0.085f, 0.030f, 0.012f, 0f)
                tips(g.tips, g.fw * 0.3f, 0.500f, -0.110f, 0.085f, 0.030f, 0.012f, 0.16f)
                surfaces(g.stabs, 0.004f, 0.120f, 0.330f, 0.055f, 0.030f, 0.008f, 0f)
                cockpit(g, g.fw * 1.10f, -0.200f)
                tailPaint(g, g.fw, 0.24f)
            }

            // Built by hand instead of with the fuselage helper. It has straight flanks, a flat
            // rear edge at y = 0.47, and delta wings and tailplanes drawn as mirrored
            // quadrilaterals. There are no tips, engines or livery band.
            Shape.FIGHTER -> {
                g.fw = 0.058f
                val p = g.fuselage
                p.moveTo(0f, -0.50f)
                p.cubicTo(0.018f, -0.42f, 0.050f, -0.30f, 0.062f, -0.16f)
                p.lineTo(0.075f, 0.40f)
                p.lineTo(0.050f, 0.47f)
                p.lineTo(-0.050f, 0.47f)
                p.lineTo(-0.075f, 0.40f)
                p.lineTo(-0.062f, -0.16f)
                p.cubicTo(-0.050f, -0.30f, -0.018f, -0.42f, 0f, -0.50f)
                p.close()
                for (sign in floatArrayOf(1f, -1f)) {
                    g.wings.moveTo(0.050f * sign, -0.120f)
                    g.wings.lineTo(0.360f * sign, 0.170f)
                    g.wings.lineTo(0.360f * sign, 0.250f)
                    g.wings.lineTo(0.050f * sign, 0.260f)
                    g.wings.close()
                    g.stabs.moveTo(0.060f * sign, 0.310f)
                    g.stabs.lineTo(0.210f * sign, 0.430f)
                    g.stabs.lineTo(0.210f * sign, 0.490f)
                    g.stabs.lineTo(0.060f * sign, 0.460f)
                    g.stabs.close()
                }
                g.cockpit.addOval(RectF(-0.026f, -0.340f, 0.026f, -0.200f), Path.Direction.CW)
                g.intakes.addRect(-0.040f, 0.455f, 0.040f, 0.475f, Path.Direction.CW)
                // Makes the wings match the body color, as they merge into the fuselage.
                g.wingsUseBody = true
            }

            Shape.HELI -> {
                g.fw = 0.100f
                val p = g.fuselage
                p.moveTo(0f, -0.340f)
                p.cubicTo(0.085f, -0.340f, 0.115f, -0.220f, 0.105f, -0.100f)
                p.cubicTo(0.095f, 0f, 0.045f, 0.060f, 0.024f, 0.100f)
                p.lineTo(0.016f, 0.450f)
                p.lineTo(-0.016f, 0.450f)
                p.lineTo(-0.024f, 0.100f)
                p.cubicTo(-0.045f, 0.060f, -0.095f, 0f, -0.105f, -0.100f)
                p.cubicTo(-0.115f, -0.220f, -0.085f, -0.340f, 0f, -0.340f)
                p.close()
                // Only a stabilizer bar, a single vertical stroke near the end of the boom, a
                // curved canopy and a tail color zone. The rotor values below make draw add the
                // disc.
                g.stabs.addRect(-0.085f, 0.330f, 0.085f, 0.365f, Path.Direction.CW)
                g.props.moveTo(0.034f, 0.390f)
                g.props.lineTo(0.034f, 0.490f)
                g.cockpit.moveTo(-0.082f, -0.190f)
                g.cockpit.cubicTo(-0.070f, -0.300f, 0.070f, -0.300f, 0.082f, -0.190f)
                g.cockpit.quadTo(0f, -0.235f, -0.082f, -0.190f)
                g.cockpit.close()
                g.tailZone.addRect(-0.200f, 0.200f, 0.200f, 0.700f, Path.Direction.CW)
                // Must match rotorRadius, which returns the same 0.46 for HELI.
                g.rotorR = 0.46f
                g.rotorY = ROTOR_Y
            }

            Shape.BALLOON -> {
                g.balloon = true
                g.fuselage.addCircle(0f, 0f, 0.380f, Path.Direction.CW)
            }
        }
        // The union used for the drop shadow and the outline stroke. Tips, fins, intakes and
        // cockpit lie inside or on these parts, so they are left out.
        g.silhouette.addPath(g.fuselage)
        g.silhouette.addPath(g.wings)
        g.silhouette.addPath(g.stabs)
        g.silhouette.addPath(g.engines)
        return g
    }

    /**
     * Scales each RGB channel by factor and clamps it to 0..255, so factors above 1 brighten
     * without overflow. Alpha is kept.
     */
    fun darken(
        color: Int,
        factor: Float,
    ): Int =
        Color.argb(
            Color.alpha(color),
            (Color.red(color) * factor).toInt().coerceIn(0, 255),
            (Color.green(color) * factor).toInt().coerceIn(0, 255),
            (Color.blue(color) * factor).toInt().coerceIn(0, 255),
        )

    /**
     * Linear blend per channel with opaque alpha. For t in 0..1 the channels stay within the two
     * inputs, and no clamping is applied.
     */
    fun mix(
        a: Int,
        b: Int,
        t: Float,
    ): Int =
        Color.argb(
            255,
            (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
        )

    /**
     * Weighted sum of RGB scaled to 0..1. Alpha is ignored.
     */
    fun luminance(c: Int): Float = (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f) / 255f

    /**
     * Returns the first livery color, checking tail, then accent, body and engine, that is both
     * saturated and not too dark. If none qualifies, it returns a fixed fallback.
     */
    fun signature(lv: Livery): Int {
        for (c in
            intArrayOf(
                lv.tail,
                lv.accent,
                lv.body,
                lv.engine,
            )) {
            val l = luminance(c)
            // Dark but vivid colors are lifted 35% toward white. Pure red has luminance 0.299, so
            // it becomes (255, 89, 89), while brighter colors are returned unchanged.
            if (saturation(c) > 0.25f && l > 0.12f) return if (l < 0.30f) mix(c, Color.WHITE, 0.35f) else c
        }
        return 0xFFD5DEEA.toInt()
    }

    /**
     * Measures saturation as (max - min) / max over RGB. Black returns 0, which avoids a division
     * by zero.
     */
    private fun saturation(c: Int): Float {
        val max = maxOf(Color.red(c), Color.green(c), Color.blue(c))
        val min = minOf(Color.red(c), Color.green(c), Color.blue(c))
        return if (max == 0) 0f else (max - min).toFloat() / max
    }

    /**
     * Returns the shared scratch path, not a copy, so callers must use it before calling again.
     */
    private fun transformPath(src: Path): Path {
        scratch.rewind()
        src.transform(mtx, scratch)
        return scratch
    }

    /**
     * Synchronized because geom, mtx and scratch are shared by all callers. size is the pixel
     * length of the one-unit box, centered on (cx, cy).
     */
    @Synchronized
    fun draw(
        c: Canvas,
        shape: Shape,
        lv: Livery,
        cx: Float,
        cy: Float,
        size: Float,
        shadow: Boolean,
    ) {
        val g = geom(shape)
        // A unit point (x, y) maps to (cx + x * size, cy + y * size). With size 80 at (200, 300),
        // the nose (0, -0.5) lands at (200, 260).
        mtx.reset()
        mtx.setScale(size, size)
        mtx.postTranslate(cx, cy)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Balloons skip the shadow and every path layer.
        if (g.balloon) {
            drawBalloon(c, lv, cx, cy, size, p)
            return
        }

        // The blurred silhouette is drawn into its own Path because offset changes the path it is
        // called on. The blur radius is at least 1.5, and the offset is 3% right and 5% down.
        if (shadow) {
            p.color = 0x99000000.toInt()
            p.maskFilter = BlurMaskFilter(max(1.5f, size * 0.045f), BlurMaskFilter.Blur.NORMAL)
            val shadowPath = Path()
            g.silhouette.transform(mtx, shadowPath)
            shadowPath.offset(size * 0.03f, size * 0.05f)
            c.drawPath(shadowPath, p)
            p.maskFilter = null
        }

        // The outline is stroked first, and the fills below cover its inner half. Width is 5% of
        // size, held between 2.2 and 5.5, so size 80 gives 4.0 and size 200 gives 5.5.
        p.style = Paint.Style.STROKE
        p.strokeJoin = Paint.Join.ROUND
        p.strokeWidth = min(max(2.2f, size * 0.05f), 5.5f)
        p.color = OUTLINE
        c.drawPath(transformPath(g.silhouette), p)

        p.style = Paint.Style.FILL
        p.color = if (g.wingsUseBody) darken(lv.body, 0.90f) else WING
        c.drawPath(transformPath(g.wings), p)
        // Shading is added only at size 60 or more. It darkens the wing area from just behind the
        // center (y > 0.02) back to the tail, clipped to the wings.
        if (!g.wingsUseBody && size >= 60f) {
            p.color = WING_SHADE
            p.alpha = 90
            val save = c.save()
            c.clipPath(transformPath(g.wings))
            c.drawRect(cx - size, cy + size * 0.02f, cx + size, cy + size, p)
            c.restoreToCount(save)
            p.alpha = 255
        }
        // Tips are drawn over the wings in the accent color, and engines and intakes before the
        // fuselage, so the body overlaps their inner edges.
        p.color = lv.accent
        c.drawPath(transformPath(g.tips), p)
        p.color = lv.tail
        c.drawPath(transformPath(g.stabs), p)
        p.color = lv.engine
        c.drawPath(transformPath(g.engines), p)
        p.color = INTAKE
        c.drawPath(transformPath(g.intakes), p)
        p.color = lv.body
        c.drawPath(transformPath(g.fuselage), p)

        // Everything up to restoreToCount is clipped to the fuselage outline. That is what trims
        // the oversized band, tail zone and nose zone to the body.
        val save = c.save()
        val fuselageClip = Path()
        g.fuselage.transform(mtx, fuselageClip)
        c.clipPath(fuselageClip)
        p.color = lv.accent
        c.drawPath(transformPath(g.band), p)
        c.drawPath(transformPath(g.noseZone), p)
        p.color = lv.tail
        c.drawPath(transformPath(g.tailZone), p)
        // A light strip left of the centerline and a dark one on the right shade the body. Both
        // are placed from fw, so they follow each shape's width.
        p.color = 0x38FFFFFF
        c.drawRect(cx - g.fw * size * 0.62f, cy - size, cx - g.fw * size * 0.18f, cy + size, p)
        p.color = 0x24000000
        c.drawRect(cx + g.fw * size * 0.55f, cy - size, cx + g.fw * size * 1.20f, cy + size, p)
        c.restoreToCount(save)
        p.color = INTAKE
        c.drawPath(transformPath(g.topIntakes), p)

        // The fin color contrasts with the tail color. Very light tails are darkened to 72%, and
        // others are blended 35% toward black.
        p.color =
            if (luminance(lv.tail) > 0.75f) {
                darken(lv.tail, 0.72f)
            } else {
                mix(lv.tail, Color.BLACK, 0.35f)
            }
        c.drawPath(transformPath(g.fin), p)
        p.color = GLASS
        c.drawPath(transformPath(g.cockpit), p)

        // Propellers are drawn as round-capped strokes, then the style is set back to FILL for the
        // rotor fill that follows.
        if (!g.props.isEmpty) {
            p.style = Paint.Style.STROKE
            p.strokeCap = Paint.Cap.ROUND
            p.strokeWidth = max(1.2f, size * 0.018f)
            p.color = 0xD9E8EDF5.toInt()
            c.drawPath(transformPath(g.props), p)
            p.style = Paint.Style.FILL
        }

        // Draws a faint rotor disc, its rim and a hub of radius 0.03 size, all centered rotorY *
        // size from cy. With size 100 that is a radius of 46, a center at cy - 10 and a hub radius
        // of 3.
        if (g.rotorR > 0f) {
            val radius = g.rotorR * size
            p.color = 0x1FFFFFFF
            c.drawCircle(cx, cy + g.rotorY * size, radius, p)
            p.style = Paint.Style.STROKE
            p.strokeWidth = max(1.0f, size * 0.012f)
            p.color = 0x59FFFFFF
            c.drawCircle(cx, cy + g.rotorY * size, radius, p)
            p.style = Paint.Style.FILL
            p.color = INTAKE
            c.drawCircle(cx, cy + g.rotorY * size, size * 0.03f, p)
        }
    }

    /**
     * The outline circle is stroked first, and the wedges then cover its inner half. The radius of
     * 0.38 size matches the circle that build stores for BALLOON.
     */
    private fun drawBalloon(
        c: Canvas,
        lv: Livery,
        cx: Float,
        cy: Float,
        size: Float,
        p: Paint,
    ) {
        val radius = size * 0.38f
        p.style = Paint.Style.STROKE
        p.strokeWidth = max(2.2f, size * 0.05f)
        p.color = OUTLINE
        c.drawCircle(cx, cy, radius, p)
        p.style = Paint.Style.FILL
        val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val colors = intArrayOf(lv.body, lv.tail, lv.accent)
        // Twelve 30° wedges cycle through body, tail and accent, so each color appears four times.
        // Each wedge sweeps 30.5°, overlapping the next by half a degree so the anti-aliased
        // wedges leave no seam.
        for (i in 0 until 12) {
            p.color = colors[i % 3]
            c.drawArc(oval, i * 30f, 30.5f, true, p)
        }
        // A translucent highlight sits up and to the left of center, and a small dark disc marks
        // the middle.
        p.color = 0x40FFFFFF
        c.drawCircle(cx - radius * 0.25f, cy - radius * 0.25f, radius * 0.35f, p)
        p.color = INTAKE
        c.drawCircle(cx, cy, radius * 0.14f, p)
    }

    /**
     * Kept equal to the rotorR that build gives HELI, so callers can size the rotor without
     * building geometry.
     */
    fun rotorRadius(shape: Shape): Float = if (shape == Shape.HELI) 0.46f else 0f

    /**
     * Draws a rounded badge with a slanted left edge inside r, using the caller's paints and path.
     * The path is rewound and refilled here. paint ends with style FILL and text with align LEFT.
     */
    fun drawTailBadge(
        c: Canvas,
        r: RectF,
        lv: Livery,
        code: String,
        paint: Paint,
        text: Paint,
        path: Path,
    ) {
        // Both lengths scale with r, so a 100×40 rect gets a 26-pixel slant and 8-pixel corners.
        val slant = r.width() * 0.26f
        val round = r.height() * 0.20f
        path.rewind()
        path.moveTo(r.left + slant + round, r.top)
        path.lineTo(r.right - round, r.top)
        path.quadTo(r.right, r.top, r.right, r.top + round)
        path.lineTo(r.right, r.bottom - round)
        path.quadTo(r.right, r.bottom, r.right - round, r.bottom)
        path.lineTo(r.left + round, r.bottom)
        path.quadTo(r.left, r.bottom, r.left + round * 0.35f, r.bottom - round * 0.9f)
        path.lineTo(r.left + slant - round * 0.1f, r.top + round * 0.7f)
        path.quadTo(r.left + slant + round * 0.2f, r.top, r.left + slant + round, r.top)
        path.close()

        paint.style = Paint.Style.FILL
        paint.color = lv.tail
        c.drawPath(path, paint)
        // Inside the badge clip, the bottom 16% gets an accent stripe and the top 42% a
        // translucent highlight.
        val save = c.save()
        c.clipPath(path)
        paint.color = lv.accent
        c.drawRect(r.left, r.bottom - r.height() * 0.16f, r.right, r.bottom, paint)
        paint.color = 0x30FFFFFF
        c.drawRect(r.left, r.top, r.right, r.top + r.height() * 0.42f, paint)
        c.restoreToCount(save)
        // A translucent rim is stroked last so it sits over both bands. The style is then set back
        // to FILL.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1.0f, r.height() * 0.035f)
        paint.color = 0x66FFFFFF
        c.drawPath(path, paint)
        paint.style = Paint.Style.FILL

        // With an empty code, only the shape is drawn.
        if (code.isNotEmpty()) {
            text.color = if (luminance(lv.tail) > 0.60f) 0xFF10161F.toInt() else Color.WHITE
            text.textAlign = Paint.Align.CENTER
            text.textSize = r.height() * 0.46f
            // The text is centered half a slant right of the rect's center, to sit in the slanted
            // badge. Its baseline is 10% of the height below the center, with text size 46% of the
            // height.
            c.drawText(code, r.left + slant * 0.5f + r.width() * 0.5f, r.centerY() + r.height() * 0.10f, text)
            text.textAlign = Paint.Align.LEFT
        }
    }
}
