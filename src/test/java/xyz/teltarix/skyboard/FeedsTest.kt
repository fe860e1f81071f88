/*
 * Checks the network clients FlightApi, Locator and Routes against a LoopbackServer whose answers
 * are chosen by the request path. The server records each path with the service's host first. That
 * lets the tests assert which provider was asked, in what order and with what query. FlightApi is
 * checked for failing over between providers, and Locator for walking its providers until one
 * gives a usable fix. Routes is checked for caching misses and for holding all lookups back after
 * a failure.
 */
package xyz.teltarix.skyboard

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedsTest {

    @Test
    fun flightApiFailsOverToTheSecondProviderAndStaysWithIt() {
        // adsb.fi answers 503, so the fetch has to move on to adsb.lol. That reply's single
        // aircraft comes back with its hex lower-cased.
        LoopbackServer { path ->
            if (path.startsWith("/opendata.adsb.fi/")) 503 to ""
            else 200 to """{"ac":[{"hex":"4CA2B1","flight":"EIN7","lat":51.6,"lon":-0.2}]}"""
        }.start().use { s ->
            val api = FlightApi()
            val list = api.fetch(51.5, -0.1, 300)
            assertEquals("4ca2b1 EIN7", list.single().let { "${it.hex} ${it.callsign}" })
            assertEquals("adsb.lol", api.providerName)
            api.fetch(51.5, -0.1, 0)
            // The recorded paths show the 300 asked for clamped to 250 and the 0 raised to 1. They
            // also show the second fetch going straight to adsb.lol, with no retry of the first
            // provider.
            assertEquals(listOf(
                "/opendata.adsb.fi/api/v3/lat/51.5000/lon/-0.1000/dist/250",
                "/api.adsb.lol/v2/point/51.5000/-0.1000/250",
                "/api.adsb.lol/v2/point/51.5000/-0.1000/1"), s.requests)
        }
        // When every request gets a 503, the fetch throws IOException after exactly two requests.
        LoopbackServer { 503 to "" }.start().use { s ->
            assertThrows(IOException::class.java) { FlightApi().fetch(0.0, 0.0, 50) }
            assertEquals(2, s.requests.size)
        }
    }

    @Test
    fun locatorTakesTheFirstUsableFixInProviderOrder() {
        var zero = false
        // While zero is false, ipwho.is reports failure and geojs answers 503, so the third
        // provider's fix is the one taken. Once zero is set, ipwho.is gives 0,0, which is passed
        // over, and geojs's coordinates, sent as strings, are taken instead.
        LoopbackServer { path ->
            when {
                path.startsWith("/ipwho.is/") -> 200 to
                    if (zero) """{"success":true,"latitude":0,"longitude":0,"city":"Nowhere"}""" else """{"success":false}"""
                path.startsWith("/get.geojs.io/") ->
                    if (zero) 200 to """{"latitude":"48.85","longitude":"2.35","city":"Paris","region":"Île-de-France"}""" else 503 to ""
                else -> 200 to """{"latitude":53.48,"longitude":-2.24,"city":"Manchester","region":"Manchester","country_name":"United Kingdom"}"""
            }
        }.start().use { s ->
            val r = Locator.fromIp()!!
            assertEquals("53.48 -2.24 Manchester, United Kingdom", "${r.lat} ${r.lon} ${r.name}")
            // All three providers were asked, in this order, before the Manchester fix was used.
            assertEquals(listOf("/ipwho.is/", "/get.geojs.io/v1/ip/geo.json", "/ipapi.co/json/"), s.requests)
            zero = true
            assertEquals("Paris, Île-de-France", Locator.fromIp()!!.name)
        }
    }

    private val route = """{"response":{"flightroute":{
        "origin":{"iata_code":"LHR","municipality":"London","latitude":51.47,"longitude":-0.45},
        "destination":{"icao_code":"EDDF","municipality":"Frankfurt","latitude":50.03,"longitude":8.56}}}}"""

    @Test
    fun routesCacheAMissOn404AndPauseAfterAFailure() {
        LoopbackServer { path ->
            when (path.substringAfterLast('/')) { "DLH4" -> 200 to route; "EZY5" -> 500 to ""; else -> 404 to "" }
        }.start().use { s ->
            assertNull(Routes.fetch("BAW123"))
            // Clears the direct fetch from the log, so the final list counts only the requests
            // made by the Routes instance.
            s.requests.clear()

            val looper = shadowOf(Looper.getMainLooper())
            val posts = AtomicInteger()
            // Routes hands each finished lookup to this lambda. The lambda posts it to the main
            // looper and counts the posts, so settle can wait on a worker thread's nth result.
            val routes = Routes { Handler(Looper.getMainLooper()).post(it); posts.incrementAndGet() }
            var updates = 0
            routes.onUpdate = { updates++ }
            // Waits up to 10 s of real time for the nth post, then runs everything posted on the
            // main looper.
            fun settle(n: Int) {
                val end = System.currentTimeMillis() + 10_000
                while (posts.get() < n && System.currentTimeMillis() < end) Thread.sleep(20)
                looper.idle()
            }

            // The first get gives null while the lookup runs, and the 404 it gets back produces
            // one update once settled.
            assertNull(routes.get("BAW123", true))
            settle(1)
            assertEquals(1, updates)
            // The cached miss is not asked for again: the next request is DLH4's.
            assertNull(routes.get("BAW123", true))
            assertNull(routes.get("DLH4", true))
            settle(2)
            val r = routes.get("DLH4", false)!!
            assertEquals("LHR London EDDF Frankfurt", "${r.originIata} ${r.originCity} ${r.destIata} ${r.destCity}")

            // A failure stores nothing, calls no update and holds every fetch back for 30 s.
            routes.get("EZY5", true)
            settle(3)
            assertEquals(2, updates)
            // At 29 s after the failure, RYR7 is still held back and never gets requested. At 31 s
            // the hold has passed, so EZY5 is asked for again.
            looper.idleFor(Duration.ofSeconds(29))
            assertNull(routes.get("RYR7", true))
            looper.idleFor(Duration.ofSeconds(2))
            assertNull(routes.get("EZY5", true))
            settle(4)
            assertEquals(listOf("BAW123", "DLH4", "EZY5", "EZY5"), s.requests.map { it.substringAfterLast('/') })
            // The second EZY5 failure adds no update either, so the count stays at 2.
            assertEquals(2, updates)
            routes.shutdown()
        }
    }
}
