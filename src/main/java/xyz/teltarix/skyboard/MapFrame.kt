package xyz.teltarix.skyboard

import android.graphics.Bitmap

/** Background map art with its projection. */
class MapFrame(
    val bitmap: Bitmap,
    val frosted: Bitmap,
    val frostScale: Int,
    val lat0: Double,
    val lon0: Double,
    val ppm: Float,   // pixels per mile
    val cx: Float,
    val cy: Float,
    val rangeMi: Int
)
