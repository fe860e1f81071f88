/*
 * Keeps tracked aircraft keyed by hex and moves each between reports. apply merges a batch: it
 * backdates the position time, projects lat/lon to local miles and a velocity, blends small jumps,
 * extends the trail, calls catalog.resolve, then prunes aircraft unheard for 45 s. predict, called
 * per frame and inside apply, sets px/py, distance and bearing from home. All mile values are
 * relative to the projection, so setHome resets the model.
 */
package xyz.teltarix.skyboard

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The live traffic model.
 *
 * Between ADS-B updates each aircraft is *dead-reckoned* along its last known
 * ground vector (converted from knots/heading into the local mile plane), so
 * planes glide continuously instead of stepping once per poll. When a fresh
 * report lands, the previous predicted position is remembered as an *offset* that
 * decays over [BLEND_MS] — corrections are absorbed invisibly. Turns follow the
 * last reported track; the next report's error comes back as that same small,
 * blended correction.
 */
class Traffic(private val catalog: Catalog) {

    companion object {
        const val BLEND_MS = 1500f
        const val MAX_BLEND_MI = 4f
        const val TRAIL_STEP_MI = 0.8f
        const val TRAIL_JUMP_MI = 12f
        const val MAX_EXTRAPOLATE_MS = 40_000L
        const val DROP_MS = 45_000L
        const val STALE_SEC = 60f
    }

    /**
     * Entries are created in apply and removed only by prune or setHome.
     */
    val byHex = HashMap<String, Aircraft>(1024)

    var projection = LocalProjection(0.0, 0.0)
        private set

    /** Time (ms) of the last batch applied. */
    var lastUpdateMs = 0L
        private set

    /**
     * Reused output buffer for toMiles, so apply allocates no array per aircraft.
     */
    private val tmp = FloatArray(2)

    fun setHome(lat: Double, lon: Double) {
        projection = LocalProjection(lat, lon)
        byHex.clear()
        lastUpdateMs = 0L
    }

    fun apply(list: List<RawAircraft>, nowMs: Long) {
        lastUpdateMs = nowMs
        for (o in list) {
            if (o.seenPosSec > STALE_SEC) continue
            if (o.category.startsWith("C")) continue
            var a = byHex[o.hex]
            val isNew = a == null
            if (a == null) { a = Aircraft(o.hex).apply { firstSeenMs = nowMs }; byHex[o.hex] = a }
            else predict(a, nowMs)
            // Where the plane was drawn at nowMs on its old vector, captured before the new report
            // overwrites it.
            val oldPx = a.px; val oldPy = a.py

            if (o.callsign.isNotEmpty()) a.callsign = o.callsign
            if (o.reg.isNotEmpty()) a.reg = o.reg
            if (o.typeCode.isNotEmpty()) a.typeCode = o.typeCode
            if (o.desc.isNotEmpty()) a.desc = o.desc
            if (o.ownOp.isNotEmpty()) a.ownOp = o.ownOp
            if (o.category.isNotEmpty()) a.category = o.category
            a.lat = o.lat; a.lon = o.lon
            a.altFt = o.altFt; a.hasAlt = o.hasAlt; a.onGround = o.onGround; a.gsKt = o.gsKt
            if (o.hasTrack) { a.track = o.track; a.hasTrack = true }
            a.vertRate = o.vertRate; a.squawk = o.squawk; a.military = o.military
            a.lastSeenMs = nowMs
            // Example: a position 2.5 s old gives posTimeMs = nowMs - 2500, so extrapolation
            // covers the report's delay.
            a.posTimeMs = nowMs - (o.seenPosSec * 1000f).toLong()

            projection.toMiles(o.lat, o.lon, tmp)
            a.mx = tmp[0]; a.my = tmp[1]
            // knots → miles per second
            val speedMis = if (a.hasTrack && !a.onGround) a.gsKt * 0.00031966096f else 0f
            val tr = Math.toRadians(a.track.toDouble())
            // sin feeds x and cos feeds y, so track 0 moves +y and track 90 moves +x.
            a.vx = (speedMis * sin(tr)).toFloat()
            a.vy = (speedMis * cos(tr)).toFloat()

            // Blend a fresh report's error over BLEND_MS instead of snapping, but
            // only for an already-tracked plane whose error is small. A large
            // error relocates the plane instead.
            a.offX = 0f; a.offY = 0f; a.offT0 = nowMs
            // With the offset cleared this gives the fresh report's own position at nowMs.
            predict(a, nowMs)
            if (!isNew) {
                // Old minus new, so at s = 1 the offset puts the plane back where it was drawn,
                // then it fades to zero.
                val ex = oldPx - a.px; val ey = oldPy - a.py
                // Compared squared to skip a sqrt; a 3 mi error blends, a 5 mi error snaps.
                if (ex * ex + ey * ey < MAX_BLEND_MI * MAX_BLEND_MI) {
                    a.offX = ex; a.offY = ey; predict(a, nowMs)
                }
            }

            // Trail: add a point once the plane has moved far enough. A big jump
            // restarts the trail rather than drawing a cross-map line.
            if (a.trailCount == 0) {
                a.addTrail(a.mx, a.my)
            } else {
                val li = a.trailIndex(a.trailCount - 1)
                val mdx = a.mx - a.trailX[li]; val mdy = a.my - a.trailY[li]
                val d2 = mdx * mdx + mdy * mdy
                if (d2 > TRAIL_JUMP_MI * TRAIL_JUMP_MI) {
                    a.trailCount = 0; a.trailHead = 0; a.addTrail(a.mx, a.my)
                } else if (d2 > TRAIL_STEP_MI * TRAIL_STEP_MI) {
                    a.addTrail(a.mx, a.my)
                }
            }
            // Runs after every field is updated for this report.
            catalog.resolve(a)
        }
        prune(nowMs)
    }

    fun prune(nowMs: Long) {
        val it = byHex.values.iterator()
        while (it.hasNext()) if (nowMs - it.next().lastSeenMs > DROP_MS) it.remove()
    }

    /** Advance one aircraft's on-screen position/geometry to [nowMs]. Allocation-free. */
    fun predict(a: Aircraft, nowMs: Long) {
        // A 50 s old fix extrapolates only 40 s; a time before posTimeMs yields age 0.
        val age = (nowMs - a.posTimeMs).coerceIn(0L, MAX_EXTRAPOLATE_MS) / 1000f
        var x = a.mx + a.vx * age
        var y = a.my + a.vy * age
        // Outside [0, 1) the offset is ignored, so after 1.5 s it has no effect.
        val t = (nowMs - a.offT0) / BLEND_MS
        if (t < 1f && t >= 0f) {
            // At t = 0, s = 1; at t = 0.5, s = 0.5; at t = 1, s = 0.
            val s = 1f - t * t * (3f - 2f * t)     // smoothstep: ease the correction in/out
            x += a.offX * s; y += a.offY * s
        }
        a.px = x; a.py = y
        a.distMi = sqrt(x * x + y * y)
        // Measured clockwise from +y; x = 1, y = 0 gives 90.
        a.bearing = ((Math.toDegrees(atan2(x.toDouble(), y.toDouble())) + 360) % 360).toFloat()
    }
}
