package xyz.teltarix.skyboard

/** Origin and destination airports of a flight. */
class Route(
    val originIata: String, val originCity: String, val originLat: Double, val originLon: Double,
    val destIata: String, val destCity: String, val destLat: Double, val destLon: Double,
)
