/*
 * Turns a JSON document of aircraft reports into RawAircraft records. It reads the list from "ac"
 * or "aircraft" and drops entries that lack a hex id or in-range coordinates. Each remaining field
 * falls back to a default (empty string, zero or false) when absent. The hasAltitude and hasTrack
 * flags tell a real zero from a missing value. Text fields are trimmed and case-folded with
 * Locale.US, so output does not depend on the device locale.
 */
package xyz.teltarix.skyboard

import java.util.Locale

import org.json.JSONObject

object FlightParser {
    /**
     * Keys are tried in this order and the first numeric value wins, so "track" beats
     * "true_heading", which beats the magnetic and nav headings.
     */
    private val TRACK_KEYS = arrayOf("track", "true_heading", "calc_track", "mag_heading", "nav_heading")

    fun parse(json: String): List<RawAircraft> {
        val root = JSONObject(json)
        // Neither key holding an array yields an empty list, while malformed JSON makes the
        // JSONObject constructor throw JSONException to the caller.
        val array = root.optJSONArray("ac") ?: root.optJSONArray("aircraft") ?: return emptyList()
        val aircraft = ArrayList<RawAircraft>(array.length())
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index) ?: continue
            // For example " A1B2C3" becomes "a1b2c3"; an id that is blank after trimming drops the
            // entry.
            val hex = obj.optString("hex", "").trim().lowercase(Locale.US)
            if (hex.isEmpty() || !obj.has("lat") || !obj.has("lon")) continue
            val lat = obj.optDouble("lat", Double.NaN)
            val lon = obj.optDouble("lon", Double.NaN)
            // NaN catches values that cannot be read as numbers; out-of-range coordinates such as
            // lat 91 also drop the entry.
            if (lat.isNaN() || lon.isNaN() || lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) continue

            var altitude = 0
            var hasAltitude = false
            var isGround = false
            // "alt_baro" is either the string "ground" or a number; ground gives altitude 0 with
            // hasAltitude false and onGround true, and any other string is ignored.
            when (val alt = obj.opt("alt_baro")) {
                is String -> if (alt.equals("ground", ignoreCase = true)) {
                    altitude = 0
                    hasAltitude = false
                    isGround = true
                }
                is Number -> {
                    // toInt truncates, so 3525.7 ft becomes 3525.
                    altitude = alt.toInt()
                    hasAltitude = true
                }
            }
            // Geometric altitude is the fallback only when there is no numeric baro value and no
            // ground marker; for example, no alt_baro and alt_geom 12300 gives altitude 12300 and
            // hasAltitude true.
            if (!hasAltitude && !isGround) {
                when (val geom = obj.opt("alt_geom")) {
                    is Number -> {
                        altitude = geom.toInt()
                        hasAltitude = true
                    }
                }
            }

            var track = 0f
            var hasTrack = false
            for (key in TRACK_KEYS) {
                val value = obj.opt(key)
                if (value is Number) {
                    track = value.toFloat()
                    hasTrack = true
                    break
                }
            }

            // Barometric rate is preferred over geometric rate; when both are missing,
            // vertRate becomes 0.
            val baroRate = obj.opt("baro_rate") as? Number ?: (obj.opt("geom_rate") as? Number)
            // Bit 0 of dbFlags sets military, and a negative seen_pos is clamped to 0 seconds.
            aircraft.add(
                RawAircraft(
                    hex = hex,
                    callsign = obj.optString("flight", "").trim().uppercase(Locale.US),
                    reg = obj.optString("r", "").trim().uppercase(Locale.US),
                    typeCode = obj.optString("t", "").trim().uppercase(Locale.US),
                    desc = obj.optString("desc", "").trim(),
                    ownOp = obj.optString("ownOp", "").trim(),
                    category = obj.optString("category", "").trim().uppercase(Locale.US),
                    lat = lat,
                    lon = lon,
                    altFt = altitude,
                    hasAlt = hasAltitude,
                    onGround = isGround,
                    gsKt = (obj.opt("gs") as? Number)?.toFloat() ?: 0f,
                    track = track,
                    hasTrack = hasTrack,
                    vertRate = baroRate?.toInt() ?: 0,
                    squawk = obj.optString("squawk", "").trim(),
                    military = (obj.optInt("dbFlags", 0) and 1) != 0,
                    seenPosSec = ((obj.opt("seen_pos") as? Number)?.toFloat() ?: 0f).coerceAtLeast(0f)
                )
            )
        }
        return aircraft
    }
}
