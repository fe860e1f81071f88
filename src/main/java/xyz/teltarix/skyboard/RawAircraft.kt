package xyz.teltarix.skyboard

/** A single aircraft sample. */
class RawAircraft(
    val hex: String,
    val callsign: String,
    val reg: String,
    val typeCode: String,
    val desc: String,
    val ownOp: String,
    val category: String,
    val lat: Double,
    val lon: Double,
    val altFt: Int,
    val hasAlt: Boolean,
    val onGround: Boolean,
    val gsKt: Float,
    val track: Float,
    val hasTrack: Boolean,
    val vertRate: Int,
    val squawk: String,
    val military: Boolean,
    val seenPosSec: Float     // seconds since last position
)
