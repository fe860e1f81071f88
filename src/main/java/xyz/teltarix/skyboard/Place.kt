/*
 * Immutable named point with a population, a rank and a capital flag.
 */
package xyz.teltarix.skyboard

class Place(val name: String, val lat: Double, val lon: Double, val pop: Int, val rank: Int, val capital: Boolean)
