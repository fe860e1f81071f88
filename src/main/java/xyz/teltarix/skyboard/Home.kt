package xyz.teltarix.skyboard

/** The viewer's location: the centre of the map and of the traffic model. */
class Home(val lat: Double, val lon: Double, val name: String)
