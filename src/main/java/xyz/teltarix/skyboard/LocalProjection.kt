package xyz.teltarix.skyboard

import kotlin.math.cos

/**
 * Local equirectangular projection around (lat0, lon0): 69 miles per degree of latitude and
 * 69.17·cos(lat0) miles per degree of longitude, as MapRenderer's cell-range estimate assumes.
 */
class LocalProjection(val lat0: Double, val lon0: Double) {

    private val miPerDegLon = 69.17 * cos(Math.toRadians(lat0))

    /** Writes miles east of the origin to out[0] and miles north to out[1]. */
    fun toMiles(lat: Double, lon: Double, out: FloatArray) {
        // The longitude difference is wrapped into -180..180, so the antimeridian is crossed the
        // short way.
        val dLon = ((lon - lon0 + 540.0) % 360.0) - 180.0
        out[0] = (dLon * miPerDegLon).toFloat()
        out[1] = ((lat - lat0) * 69.0).toFloat()
    }
}
