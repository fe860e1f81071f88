/*
 * Immutable airline record pairing its codes and name with a livery.
 */
package xyz.teltarix.skyboard

class Airline(
    /** ICAO airline code. */
    val icao: String,
    /** IATA airline code. */
    val iata: String,
    val name: String,
    val livery: Livery,
)
