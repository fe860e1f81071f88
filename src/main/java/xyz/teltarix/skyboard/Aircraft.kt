/*
 * Holds one aircraft's state: its latest position sample, flight data, resolved catalog details,
 * screen coordinates, precomputed panel text and a cached sprite recorded with the size, livery
 * and shape it was built for. Trail points go into fixed arrays used as a ring buffer: addTrail
 * writes them and trailIndex reads them back oldest first.
 */
package xyz.teltarix.skyboard

class Aircraft(val hex: String) {
    var lat = 0.0
    var lon = 0.0
    var track = 0f
    var hasTrack = false
    var vx = 0f
    var vy = 0f
    /** Per-axis blend offset, in local miles like px and py. */
    var offX = 0f
    var offY = 0f
    var offT0 = 0L
    var gsKt = 0f
    var altFt = 0
    var hasAlt = false
    var vertRate = 0
    var onGround = false
    var signature = 0
    var typeCode = ""
    var desc = ""
    var ownOp = ""                // owner/operator
    var category = ""
    var squawk = ""
    var reg = ""
    var callsign = ""
    var shape = Shape.NARROW
    var scale = 1f
    var livery = Catalog.GENERIC_AIRLINER
    var typeInfo: TypeInfo? = null
    var airline: Airline? = null
    var route: Route? = null
    var military = false
    var resolvedFor = ""
    var posTimeMs = 0L            // time of the position sample in lat/lon

    // ring buffer of trail points, in local miles
    val trailX = FloatArray(TRAIL)
    val trailY = FloatArray(TRAIL)
    var trailHead = 0
    var trailCount = 0

    // screen-space state
    var sx = 0f; var sy = 0f; var onScreen = false
    var px = 0f; var py = 0f; var labelW = 0f; var labelSlot = 0
    var distMi = 0f; var bearing = 0f
    var mx = 0f; var my = 0f
    var iconPx = 0f
    /**
     * True only when squawk exactly equals one of the three listed strings, so an empty squawk is
     * never an emergency.
     */
    val emergency get() = squawk == "7500" || squawk == "7600" || squawk == "7700"
    // precomputed panel rows
    var rowSub = ""
    var rowAlt = ""
    var rowDist = ""
    var rowRoute = ""

    var lastSeenMs = 0L        // newest sighting
    var firstSeenMs = 0L       // first sighting

    // cached sprite and the size/livery/shape it was built for
    var sprite: SpriteCache.Sprite? = null
    var spritePx = 0
    var spriteLivery: Livery? = null
    var spriteShape: Shape? = null

    /**
     * Writes at trailHead and then advances it modulo TRAIL, so once full each new point
     * overwrites the oldest. trailCount stops at TRAIL.
     */
    fun addTrail(x: Float, y: Float) {
        trailX[trailHead] = x; trailY[trailHead] = y
        trailHead = (trailHead + 1) % TRAIL
        if (trailCount < TRAIL) trailCount++
    }
    /** i-th oldest point, 0 = oldest. */
    fun trailIndex(i: Int) = (trailHead - trailCount + i + TRAIL * 2) % TRAIL

    /**
     * Picks callsign first, then reg, and falls back to the uppercased hex when both are empty.
     */
    val label get() = when {
        callsign.isNotEmpty() -> callsign
        reg.isNotEmpty() -> reg
        else -> hex.uppercase()
    }

    companion object { const val TRAIL = 36 }
}
