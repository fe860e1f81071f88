/*
 * Immutable airport record: codes, name, city, coordinates and a large flag.
 */
package xyz.teltarix.skyboard

class Airport(
    val icao: String,
    val iata: String,
    val name: String,
    val city: String,
    val lat: Double,
    val lon: Double,
    val large: Boolean,
)
