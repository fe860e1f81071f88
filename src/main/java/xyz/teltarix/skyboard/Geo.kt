/*
 * Spherical-earth helpers: great-circle distance in statute miles by the haversine formula,
 * initial bearing between two points, an eight-point compass label, and unit conversion constants.
 */
package xyz.teltarix.skyboard

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    const val EARTH_RADIUS_MI = 3_958.7613
    const val MI_PER_NM = 1.150779448
    const val M_PER_FT = 0.3048
    const val KM_PER_MI = 1.609344

    fun distanceMi(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val deltaLatitude = lat2Rad - lat1Rad
        val deltaLongitude = Math.toRadians(lon2 - lon1)
        val haversine = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
            cos(lat1Rad) * cos(lat2Rad) * sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
        // min keeps rounding error from pushing the asin argument above 1, which would give NaN
        // for nearly antipodal points.
        return EARTH_RADIUS_MI * 2 * asin(min(1.0, sqrt(haversine)))
    }

    fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val deltaLongitude = Math.toRadians(lon2 - lon1)
        val y = sin(deltaLongitude) * cos(lat2Rad)
        val x = cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * cos(lat2Rad) * cos(deltaLongitude)
        // atan2 gives -180..180, so adding 360 and taking the remainder maps the result to [0,
        // 360); for example -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    fun compass(deg: Float): String {
        val dirs = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // The 22.5 shift centres each label on its direction: 350 gives 372.5/45 = 8.27, then 8 %
        // 8 = 0, which is "N"; -30 normalises to 330, then 352.5/45 = 7.8, which is "NW".
        val index = (((deg % 360f + 360f) % 360f + 22.5f) / 45f).toInt() % 8
        return dirs[index]
    }
}
