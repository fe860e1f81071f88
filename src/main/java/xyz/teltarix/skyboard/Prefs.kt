/*
 * Typed accessors over the private "skyboard" SharedPreferences file. Each getter reads its key
 * with a default, and each setter saves one edit with apply(). Enums are stored by ordinal, and
 * home is stored as raw double bits.
 */
package xyz.teltarix.skyboard

import android.content.Context

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("skyboard", Context.MODE_PRIVATE)

    var manualLocation: Boolean
        get() = sp.getBoolean("manual", false)
        set(v) = sp.edit().putBoolean("manual", v).apply()

    /**
     * The presence of "lat" alone decides whether a home exists; the doubles are kept as raw long
     * bits because SharedPreferences has no double type.
     */
    var home: Home?
        get() = if (!sp.contains("lat")) null else Home(
            sp.getLong("lat", 0L).let { java.lang.Double.longBitsToDouble(it) },
            sp.getLong("lon", 0L).let { java.lang.Double.longBitsToDouble(it) },
            sp.getString("name", "") ?: "")
        set(v) {
            val e = sp.edit()
            // Clearing removes all three keys, so the getter returns null.
            if (v == null) e.remove("lat").remove("lon").remove("name")
            else e.putLong("lat", java.lang.Double.doubleToRawLongBits(v.lat))
                .putLong("lon", java.lang.Double.doubleToRawLongBits(v.lon))
                .putString("name", v.name)
            e.apply()
        }

    /**
     * A stored value not in RANGES reads back as 200, e.g. a saved 75 yields 200.
     */
    var rangeMi: Int
        get() = sp.getInt("range", 200).let { if (it in RANGES) it else 200 }
        set(v) = sp.edit().putInt("range", v).apply()

    /**
     * An ordinal outside the enum's range reads back as IMPERIAL; labels below fall back to SMART
     * the same way.
     */
    var units: Units
        get() = Units.values().let { it.getOrElse(sp.getInt("units", 0)) { Units.IMPERIAL } }
        set(v) = sp.edit().putInt("units", v.ordinal).apply()

    var labels: LabelMode
        get() = LabelMode.values().let { it.getOrElse(sp.getInt("labels", 0)) { LabelMode.SMART } }
        set(v) = sp.edit().putInt("labels", v.ordinal).apply()

    var showGround: Boolean
        get() = sp.getBoolean("ground", false)
        set(v) = sp.edit().putBoolean("ground", v).apply()

    var airlinesOnly: Boolean
        get() = sp.getBoolean("airlinesOnly", false)
        set(v) = sp.edit().putBoolean("airlinesOnly", v).apply()

    var showTrails: Boolean
        get() = sp.getBoolean("trails", true)
        set(v) = sp.edit().putBoolean("trails", v).apply()

    var showBoard: Boolean
        get() = sp.getBoolean("board", true)
        set(v) = sp.edit().putBoolean("board", v).apply()

    var autoTour: Boolean
        get() = sp.getBoolean("tour", true)
        set(v) = sp.edit().putBoolean("tour", v).apply()

    companion object { val RANGES = intArrayOf(25, 50, 100, 150, 200, 250) }
}
