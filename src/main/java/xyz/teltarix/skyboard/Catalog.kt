package xyz.teltarix.skyboard

import java.io.InputStream
import java.util.Locale

/**
 * Lookup tables that give every flight a plausible livery and airframe:
 *   * airlines.tsv — three-letter airline code -> two text columns + body/tail/accent/engine colours.
 *   * aircraft_types.tsv — aircraft type designator -> airframe shape, scale and a text column.
 *
 * Both tables are optional: anything missing or unparseable degrades to a generic
 * silhouette + colour derived from the aircraft's category.
 */
class Catalog(airlinesTsv: InputStream?, typesTsv: InputStream?) {

    private val airlines = HashMap<String, Airline>(1024)
    private val types = HashMap<String, TypeInfo>(1024)

    val airlineCount: Int get() = airlines.size
    val typeCount: Int get() = types.size

    init {
        airlinesTsv?.let { stream ->
            stream.bufferedReader().useLines { lines ->
                lines.drop(1).forEach { line ->
                    val c = line.split('\t')
                    if (c.size < 7 || c[0].length != 3) return@forEach
                    val body = parseColor(c[3]) ?: return@forEach
                    val tail = parseColor(c[4]) ?: return@forEach
                    val accent = parseColor(c[5]) ?: tail
                    val engine = parseColor(c[6]) ?: body
                    airlines[c[0].uppercase(Locale.ROOT)] =
                        Airline(
                            c[0].uppercase(Locale.ROOT),
                            c[1].trim().uppercase(Locale.ROOT),
                            c[2].trim(),
                            Livery(body, tail, accent, engine),
                        )
                }
            }
        }
        typesTsv?.let { stream ->
            stream.bufferedReader().useLines { lines ->
                lines.drop(1).forEach { line ->
                    val c = line.split('\t')
                    if (c.size < 4 || c[0].isEmpty()) return@forEach
                    val shape = try {
                        Shape.valueOf(c[1].trim().uppercase(Locale.ROOT))
                    } catch (e: IllegalArgumentException) {
                        return@forEach
                    }
                    val scale = (c[2].trim().toFloatOrNull() ?: 1f).coerceIn(0.4f, 1.7f)
                    types[c[0].uppercase(Locale.ROOT)] =
                        TypeInfo(c[0].uppercase(Locale.ROOT), shape, scale, c[3].trim())
                }
            }
        }
    }

    /** The airline implied by a callsign's three-letter prefix, or null. */
    fun airlineForCallsign(callsign: String): Airline? {
        if (callsign.length < 4) return null
        // Three uppercase letters followed by a digit.
        if (callsign[0] !in 'A'..'Z' || callsign[1] !in 'A'..'Z' || callsign[2] !in 'A'..'Z' ||
            !callsign[3].isDigit()
        ) {
            return null
        }
        return airlines[callsign.substring(0, 3)]
    }

    fun type(code: String): TypeInfo? = if (code.isEmpty()) null else types[code]

    /**
     * Fills in the airline, type info and livery on a freshly-seen aircraft. Cheap
     * enough to call on every refresh — it only does real work when the identity
     * changes.
     */
    fun resolve(a: Aircraft) {
        val stamp = "${a.callsign}|${a.typeCode}|${a.category}|${a.military}"
        if (a.resolvedFor == stamp) return
        a.resolvedFor = stamp

        a.airline = airlineForCallsign(a.callsign)
        val t = type(a.typeCode)
        a.typeInfo = t

        if (t != null) {
            a.shape = t.shape
            a.scale = t.scale
        } else {
            // No type record: derive a sensible airframe from the emitter category.
            when (a.category) {
                "A7" -> { a.shape = Shape.HELI; a.scale = 0.55f }
                "B4", "B6" -> { a.shape = Shape.LIGHT; a.scale = 0.45f }
                "B1" -> { a.shape = Shape.GLIDER; a.scale = 0.5f }
                "B2" -> { a.shape = Shape.BALLOON; a.scale = 0.5f }
                "A3" -> { a.shape = Shape.NARROW; a.scale = 1.0f }    // large
                "A5" -> { a.shape = Shape.WIDE; a.scale = 1.36f }     // heavy
                "A1" -> { a.shape = Shape.LIGHT; a.scale = 0.48f }    // light
                "A2" -> { a.shape = Shape.BIZJET; a.scale = 0.62f }   // small
                "A4" -> { a.shape = Shape.NARROW; a.scale = 1.1f }    // high-vortex large
                "A6" -> { a.shape = Shape.FIGHTER; a.scale = 0.6f }   // high-performance
                else -> {
                    // Callsign carries an airline code -> airliner; otherwise GA bizjet.
                    if (a.airline != null) {
                        a.shape = Shape.NARROW; a.scale = 1.0f
                    } else {
                        a.shape = Shape.BIZJET; a.scale = 0.6f
                    }
                }
            }
        }

        a.livery = a.airline?.livery ?: genericLivery(a.shape, a.military)
    }

    companion object {
        val GENERIC_AIRLINER = argbLivery(0xFFE9EDF3, 0xFF7C8BA3, 0xFFA9B5C6, 0xFFC9D0DA)
        val GENERIC_BIZJET = argbLivery(0xFFF1F2F4, 0xFF3A404C, 0xFFC8A45A, 0xFFDADDE2)
        val GENERIC_LIGHT = argbLivery(0xFFF3F1EA, 0xFF4D8FD6, 0xFF4D8FD6, 0xFFE2E4E8)
        val GENERIC_PROP = argbLivery(0xFFEFF1F4, 0xFF2F8F8A, 0xFF2F8F8A, 0xFFD5D9DF)
        val GENERIC_HELI = argbLivery(0xFFF2B33D, 0xFF3A3F4A, 0xFF3A3F4A, 0xFF3A3F4A)
        val GENERIC_GLIDER = argbLivery(0xFFF7F7F7, 0xFFE2574C, 0xFFE2574C, 0xFFF7F7F7)
        val GENERIC_BALLOON = argbLivery(0xFFE2574C, 0xFFF2B33D, 0xFF4D8FD6, 0xFF3A3F4A)
        val MILITARY = argbLivery(0xFF8A9199, 0xFF6B737B, 0xFFB8BEC6, 0xFF7A828A)

        /** Parses "#RRGGBB" (or "RRGGBB") into an opaque ARGB int. */
        fun parseColor(hex: String): Int? {
            val s = hex.trim().removePrefix("#")
            if (s.length != 6) return null
            val rgb = s.toIntOrNull(16) ?: return null
            return (0xFF shl 24) or rgb
        }

        // Opaque 0xAARRGGBB literals are Longs in Kotlin; narrow them to ARGB ints.
        private fun argbLivery(body: Long, tail: Long, accent: Long, engine: Long): Livery =
            Livery(body.toInt(), tail.toInt(), accent.toInt(), engine.toInt())

        fun genericLivery(shape: Shape, military: Boolean): Livery {
            if (military) return MILITARY
            return when (shape) {
                Shape.GLIDER -> GENERIC_GLIDER
                Shape.BALLOON -> GENERIC_BALLOON
                Shape.HELI -> GENERIC_HELI
                Shape.LIGHT -> GENERIC_LIGHT
                Shape.TWINPROP, Shape.QUADPROP -> GENERIC_PROP
                Shape.BIZJET -> GENERIC_BIZJET
                Shape.FIGHTER -> MILITARY
                Shape.NARROW, Shape.WIDE, Shape.QUAD, Shape.TRI, Shape.REARJET -> GENERIC_AIRLINER
            }
        }
    }
}
