/*
 * Loads an offline map through the supplied opener. The places and airports tables are parsed once
 * in init, and binary cells are read lazily by cell(). Cells sit in a 14-entry access-ordered
 * cache, and keys that failed to load are remembered so the opener is not called for them again.
 */
package xyz.teltarix.skyboard

import java.io.InputStream
import kotlin.math.abs

/**
 * Reads the bundled offline map. The places/airports TSVs load up front; terrain cells load on demand
 * with a tiny LRU.
 */
class MapStore(private val open: (String) -> InputStream?) {

    val places = ArrayList<Place>()
    val airports = ArrayList<Airport>()

    // Small LRU to keep memory in check.
    private val cells = object : LinkedHashMap<Int, ByteArray>(16, .75f, true) {
        // Access order plus this check drops the least recently used cell when a put brings the
        // size to 15.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, ByteArray>?) = size > 14
    }
    /**
     * Keys whose file was absent, unreadable or failed the header check; it is never cleared.
     */
    private val missing = HashSet<Int>()

    init {
        open("places.tsv")?.bufferedReader()?.useLines { lines ->
            lines.drop(1).forEach { line ->
                val f = line.split('\t'); if (f.size < 5) return@forEach
                val lat = f[1].toDoubleOrNull() ?: return@forEach
                val lon = f[2].toDoubleOrNull() ?: return@forEach
                // Rows with fewer than 5 columns or bad coordinates are skipped. Population is
                // parsed as a double and truncated, rank defaults to 9, and "1" in column 6 marks
                // a capital.
                places.add(Place(f[0], lat, lon, f[3].toDoubleOrNull()?.toInt() ?: 0,
                    f[4].toIntOrNull() ?: 9, f.getOrNull(6) == "1"))
            }
        }
        open("airports.tsv")?.bufferedReader()?.useLines { lines ->
            lines.drop(1).forEach { line ->
                val f = line.split('\t'); if (f.size < 8) return@forEach
                val lat = f[4].toDoubleOrNull() ?: return@forEach
                val lon = f[5].toDoubleOrNull() ?: return@forEach
                airports.add(Airport(f[0], f[1], f[2], f[3], lat, lon, f[7] == "1"))
            }
        }
    }

    /**
     * Synchronized because cells and missing are shared mutable maps.
     */
    @Synchronized
    fun cell(ix: Int, iy: Int): ByteArray? {
        // Flattens the indices into one key, e.g. ix 3 and iy 7 give key 307.
        val key = ix * 100 + iy
        cells[key]?.let { return it }
        if (key in missing) return null
        val bytes = try { open("map/c${ix}_$iy.bin")?.use { it.readBytes() } } catch (e: Exception) { null }
        // Cells start with the "SKM1" magic.
        if (bytes == null || bytes.size < 5 || bytes[0] != 'S'.code.toByte() || bytes[1] != 'K'.code.toByte() ||
            bytes[2] != 'M'.code.toByte() || bytes[3] != '1'.code.toByte()
        ) { missing.add(key); return null }
        cells[key] = bytes
        return bytes
    }

    fun nearestPlace(lat: Double, lon: Double, withinMi: Double = 60.0): Place? {
        var best: Place? = null; var bestD = Double.MAX_VALUE
        for (p in places) {
            // This cheap latitude filter skips places more than 1.5 degrees away before the
            // distance call; the result is the closest place strictly under withinMi, else null.
            if (abs(p.lat - lat) > 1.5) continue
            val d = Geo.distanceMi(lat, lon, p.lat, p.lon)
            if (d < withinMi && d < bestD) { best = p; bestD = d }
        }
        return best
    }

    companion object {
        const val CELL_DEG = 10.0
        const val UNIT = 65535.0
        // Map feature kinds.
        const val LAND = 1; const val LAKES = 2; const val URBAN = 3; const val COAST = 4
        const val COUNTRY = 5; const val STATE = 6; const val RIVERS = 7; const val ROADS = 8
    }
}
