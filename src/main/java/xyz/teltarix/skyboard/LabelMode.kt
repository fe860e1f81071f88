/*
 * Aircraft label modes offered in the settings menu, each with its user-facing label.
 */
package xyz.teltarix.skyboard

enum class LabelMode(val label: String) {
    SMART("Smart \u00b7 no overlaps"),
    ALL("All aircraft"),
    OFF("Off")
}
