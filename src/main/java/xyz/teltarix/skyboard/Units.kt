/*
 * Unit systems offered for display, each with its user-facing label.
 */
package xyz.teltarix.skyboard

enum class Units(val label: String) {
    IMPERIAL("Imperial \u00b7 mi, ft, mph"),
    AVIATION("Aviation \u00b7 nm, ft, kt"),
    METRIC("Metric \u00b7 km, m, km/h")
}
