package xyz.teltarix.skyboard

/**
 * The four colours of a plane's paint scheme, as opaque ARGB ints. [key] is a small number that
 * identifies the colour set: liveries with equal colours share it and different ones never do,
 * so SpriteCache can build sprite ids from it.
 */
class Livery(val body: Int, val tail: Int, val accent: Int, val engine: Int) {

    val key: Int = synchronized(keys) { keys.getOrPut(listOf(body, tail, accent, engine)) { keys.size } }

    private companion object {
        val keys = HashMap<List<Int>, Int>()
    }
}
