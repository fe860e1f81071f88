/*
 * Finds a rough position for this network by asking public IP geolocation services one after
 * another and returning the first plausible coordinate, and searches places by name through
 * Open-Meteo geocoding. Each provider reads its own JSON layout into a Result and builds the name
 * through placeName and clean, so every source formats names the same way. fromIp catches any
 * provider exception and moves on, and returns null only when every provider fails or gives an
 * unusable fix.
 */
package xyz.teltarix.skyboard

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Resolves a rough location from the network's public IP.
 * Several services are tried in order until one returns a usable position.
 */
object Locator {

    class Result(val lat: Double, val lon: Double, /** Human readable, may be ""; the caller falls back to the nearest known city. */ val name: String)

    /** Provider chain, tried in order. */
    private val sources: List<() -> Result?> = listOf(::ipwhois, ::geojs, ::ipapi)

    /**
     * Blocks on each provider in turn, so callers run it off the main thread. A fix at exactly 0,0
     * counts as no fix, and out-of-range values are rejected; for example, lat 95.0 falls through
     * to the next provider.
     */
    fun fromIp(): Result? {
        for (src in sources) {
            try {
                val r = src()
                if (r != null && (r.lat != 0.0 || r.lon != 0.0)
                    && r.lat in -90.0..90.0 && r.lon in -180.0..180.0) return r
            } catch (_: Exception) {
                // Try the next provider.
            }
        }
        return null
    }

    /** ipwho.is. */
    private fun ipwhois(): Result? {
        // A response with "success": false carries no usable position.
        val j = JSONObject(Http.get("https://ipwho.is/", 8000))
        // A missing "success" key defaults to true, so it passes. A missing longitude makes
        // getDouble throw, and fromIp catches that.
        if (!j.optBoolean("success", true) || !j.has("latitude")) return null
        return Result(
            j.getDouble("latitude"), j.getDouble("longitude"),
            placeName(j.optString("city"), j.optString("region"), j.optString("country"))
        )
    }

    /** GeoJS. Coordinates arrive as strings. */
    private fun geojs(): Result? {
        val j = JSONObject(Http.get("https://get.geojs.io/v1/ip/geo.json", 8000))
        // A missing key gives "", which parses to null and rejects this provider.
        val lat = j.optString("latitude").toDoubleOrNull()
        val lon = j.optString("longitude").toDoubleOrNull()
        if (lat == null || lon == null) return null
        return Result(
            lat, lon,
            placeName(j.optString("city"), j.optString("region"), j.optString("country"))
        )
    }

    /** ipapi.co, tried last. */
    private fun ipapi(): Result? {
        val j = JSONObject(Http.get("https://ipapi.co/json/", 8000))
        // Only latitude is checked; a missing longitude throws and is caught in fromIp. The
        // country key here is "country_name".
        if (!j.has("latitude")) return null
        return Result(
            j.getDouble("latitude"), j.getDouble("longitude"),
            placeName(j.optString("city"), j.optString("region"), j.optString("country_name"))
        )
    }

    /** "City, Region" when both differ, else "City, Country", else whichever exists. */
    fun placeName(city: String?, region: String?, country: String?): String {
        val c = clean(city)
        val rg = clean(region)
        val co = clean(country)
        // Example: ("Paris", "Île-de-France", "France") gives "Paris, Île-de-France"; ("Monaco",
        // "Monaco", "MC") gives "Monaco, MC" because the region repeats the city.
        return when {
            c.isNotEmpty() && rg.isNotEmpty() && rg != c -> "$c, $rg"
            c.isNotEmpty() && co.isNotEmpty() -> "$c, $co"
            c.isNotEmpty() -> c
            rg.isNotEmpty() -> rg
            else -> ""
        }
    }

    // Treats a missing value or the literal "null" as empty, and trims surrounding whitespace.
    private fun clean(s: String?) = if (s == null || s == "null") "" else s.trim()

    /** Open-Meteo geocoding search. Requests up to 8 matches. */
    fun search(query: String): List<Result> {
        // Trimmed and form-encoded, so "New York" becomes "New+York".
        val enc = URLEncoder.encode(query.trim(), "UTF-8")
        val j = JSONObject(
            Http.get(
                "https://geocoding-api.open-meteo.com/v1/search?name=$enc&count=8&language=en&format=json",
                10000
            )
        )
        // With no matches there is no "results" array, and an empty list comes back.
        val arr = j.optJSONArray("results") ?: return emptyList()
        val out = ArrayList<Result>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (!o.has("latitude") || !o.has("longitude")) continue
            val name = o.optString("name")
            val admin = clean(o.optString("admin1"))
            val cc = clean(o.optString("country_code"))
            // Example: name "Springfield", admin1 "Illinois", country_code "US" gives
            // "Springfield, Illinois, US"; admin1 is left out when it equals the name.
            val display = buildString {
                append(name)
                if (admin.isNotEmpty() && admin != name) append(", ").append(admin)
                if (cc.isNotEmpty()) append(", ").append(cc)
            }
            out.add(Result(o.getDouble("latitude"), o.getDouble("longitude"), display))
        }
        return out
    }
}
