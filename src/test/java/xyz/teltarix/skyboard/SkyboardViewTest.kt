/*
 * Drives MainActivity in Robolectric on a 960x540 landscape screen, with every service answered by
 * one LoopbackServer. Its replies depend on the mutable feed list and the located flag. Before the
 * activity is built, start writes home, location mode, tour and range to Prefs, so each test
 * begins from known settings. The app's threads use real time while its main looper uses
 * Robolectric's clock, so idleUntil advances both until a condition holds. Checks read the view's
 * traffic, the server's request log and pixels from capture.
 */
package xyz.teltarix.skyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The screen's jobs through MainActivity, with the services answered by a loopback server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class SkyboardViewTest {

    /**
     * The aircraft objects that the adsb.fi path returns. Tests add to the list or replace its
     * entries between polls to move planes.
     */
    private val feed = ArrayList<String>()
    /**
     * When false, ipwho.is falls to the 404 branch like any unmatched path.
     */
    private var located = true
    /**
     * The server starts when the test object is built, before any activity, so the skyboard.api
     * setting is already in place for the first request. stop closes it after each test.
     */
    private val server = LoopbackServer { p ->
        when {
            p.startsWith("/opendata.adsb.fi/") -> 200 to """{"ac":[${feed.joinToString(",")}]}"""
            p.startsWith("/ipwho.is/") && located -> 200 to
                """{"success":true,"latitude":51.47,"longitude":-0.36,"city":"Hounslow","region":"England"}"""
            p.startsWith("/api.adsbdb.com/v0/callsign/BAW123") -> 200 to route("LHR", 51.47, -0.45, "JFK", 40.64, -73.78)
            p.startsWith("/api.adsbdb.com/v0/callsign/DLH4AB") -> 200 to route("FRA", 50.03, 8.57, "MUC", 48.35, 11.79)
            p.startsWith("/geocoding-api.open-meteo.com/") -> 200 to """{"results":[
                {"name":"Paris","latitude":48.85,"longitude":2.35,"admin1":"Île-de-France","country_code":"FR"},
                {"name":"Paris","latitude":33.66,"longitude":-95.55,"admin1":"Texas","country_code":"US"}]}"""
            else -> 404 to ""
        }
    }.start()
    private val prefs = Prefs(RuntimeEnvironment.getApplication())
    private lateinit var controller: ActivityController<MainActivity>

    @After fun stop() = server.close()

    private fun route(o: String, oLat: Double, oLon: Double, d: String, dLat: Double, dLon: Double) =
        """{"response":{"flightroute":{"origin":{"iata_code":"$o","municipality":"$o city","latitude":$oLat,
        "longitude":$oLon},"destination":{"iata_code":"$d","municipality":"$d city","latitude":$dLat,"longitude":$dLon}}}}"""

    /**
     * Each plane flies due north at 420 kt with a level rate. alt is inserted as raw JSON, so a
     * ground plane passes a quoted string.
     */
    private fun plane(hex: String, cs: String, lat: Double, lon: Double, alt: String = "35000") =
        """{"hex":"$hex","flight":"$cs","lat":$lat,"lon":$lon,"alt_baro":$alt,"gs":420,"track":0,"baro_rate":0}"""

    private fun start(home: Boolean = true, tour: Boolean = false): Pair<Activity, SkyboardView> {
        if (home) prefs.home = Home(51.47, -0.36, "Hounslow")
        prefs.manualLocation = home
        prefs.autoTour = tour
        prefs.rangeMi = 50
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        // SkyboardView holds the focus after setup, which is how it is found.
        return a to a.window.decorView.findFocus() as SkyboardView
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the app's clock and gives its threads real time until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 150 rounds of 100 ms app time plus 30 ms real sleep, so about 15 s of app time
        // and 4.5 s of real time before failing.
        repeat(150) { if (done()) return; idle(100); Thread.sleep(30) }
        throw AssertionError("timed out")
    }

    private fun keys(a: Activity, vararg codes: Int) = codes.forEach { press(a, it) }

    /** Whether a pixel within 3 px of (x, y) has one of the livery's colours. */
    private fun shows(bmp: Bitmap, x: Float, y: Float, lv: Livery) = (-3..3).any { dx ->
        (-3..3).any { dy ->
            val c = bmp.getPixel(x.toInt() + dx, y.toInt() + dy)
            listOf(lv.body, lv.tail, lv.accent, lv.engine).any {
                // The colour distance is the sum of the red, green and blue differences, and
                // anything under 40 counts as a match.
                abs(Color.red(c) - Color.red(it)) + abs(Color.green(c) - Color.green(it)) + abs(Color.blue(c) - Color.blue(it)) < 40
            }
        }
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test fun planesAreDrawnAtTheirPredictedPlaceWithTrailsAndGroundTrafficOnlyWhenAsked() {
        feed += plane("4ca1b2", "BAW123", 51.40, -0.62)
        feed += plane("400aaa", "GND1", 51.47, -0.20, "\"ground\"")
        val (a, view) = start()
        idleUntil { view.traffic.byHex.size == 2 }
        // The next poll moves the plane 7 mi north, which leaves a trail point behind it.
        feed[0] = plane("4ca1b2", "BAW123", 51.50, -0.62)
        val air = view.traffic.byHex.getValue("4ca1b2")
        idleUntil { air.trailCount == 2 }
        idle(2000)
        val ground = view.traffic.byHex.getValue("400aaa")
        // The first frame that draws the plane also draws its trail in the plane's colour, 30 to
        // 60 px south of it: those pixels lie nearer that colour than the map under them does.
        var bmp = capture(a)
        // Turning trails off before the second capture gives the same frame without the trail, to
        // compare each pixel against.
        prefs.showTrails = false
        val map = capture(a)
        assertTrue(air.onScreen && shows(bmp, air.sx, air.sy, air.livery))
        val sig = air.signature
        // The summed RGB distance to the plane's signature colour. Some pixel 30 to 60 px below
        // the plane must be under 0.8 of the map pixel's distance at the same place.
        fun off(c: Int) = abs(Color.red(c) - Color.red(sig)) + abs(Color.green(c) - Color.green(sig)) + abs(Color.blue(c) - Color.blue(sig))
        assertTrue((30..60).any { dy ->
            val x = air.sx.toInt(); val y = air.sy.toInt() + dy
            off(bmp.getPixel(x, y)) < 0.8 * off(map.getPixel(x, y))
        })
        // Ground traffic is not drawn at first and appears after showGround is set, checked at the
        // same screen point.
        assertFalse(shows(bmp, ground.sx, ground.sy, ground.livery))
        prefs.showGround = true
        bmp = capture(a)
        assertTrue(shows(bmp, ground.sx, ground.sy, ground.livery))
        // A trijet's centre intake, 0.345 to 0.385 of its length behind the middle, shows on its body.
        val tri = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        PlaneArt.draw(Canvas(tri), Shape.TRI, Livery(Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE), 100f, 100f, 200f, false)
        // For a 200 px plane centred at y 100, y 173 lies 73 px, or 0.365 of its length, behind
        // the middle. On an all-white livery the intake there reads dark.
        assertTrue(Color.red(tri.getPixel(100, 173)) < 80)
    }

    @Test fun anEndedBoardStartsNoRouteLookup() {
        // Eight flights on the board, two more than Routes queues at once.
        repeat(8) { feed += plane("4ca1c$it", "BAW20$it", 51.40 + it * 0.02, -0.50) }
        start()
        idleUntil { server.requests.any { "/callsign/" in it } }
        // The first lookup is done and its worker waits out the spacing when the board ends.
        Thread.sleep(300)
        // The 300 ms sleep gives the first lookup time to finish. The sleep and idle after destroy
        // would let any queued lookup reach the server, so a count of one means none did.
        controller.pause().stop().destroy()
        Thread.sleep(300)
        idle(100)
        assertEquals(1, server.requests.count { "/callsign/" in it })
    }

    @Test fun statusShowsWhileThereIsNoHome() {
        // With ipwho.is failing and no home stored, the view is left with the location status.
        located = false
        val (a, view) = start(home = false)
        idleUntil { view.status?.startsWith("Couldn't find your location") == true }
        val bmp = capture(a)
        // The status pill sits at the bottom of the map area: its text gives bright pixels there.
        val bright = (0 until bmp.width).count { x ->
            (bmp.height - 140 until bmp.height - 40).any { y -> Color.red(bmp.getPixel(x, y)) > 150 }
        }
        // Counts the columns that have a red value above 150 between 40 and 140 px above the
        // bottom. More than 50 such columns means text was drawn there.
        assertTrue(bright > 50)
        // A pill's rim is drawn at its own colour's strength, near opaque on the top and left edges.
        val pill = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        Glass(1f).chrome(Canvas(pill), RectF(50f, 50f, 350f, 150f), 24f, Glass.Style.PILL)
        // The pill spans x 50 to 350 and y 50 to 150. (90,51) and (51,90) lie one pixel inside its
        // top and left edges.
        assertTrue(Color.alpha(pill.getPixel(90, 51)) > 0xC0 && Color.alpha(pill.getPixel(51, 90)) > 0xC0)
    }

    @Test fun menuRangeChangeRefetchesWithTheNewRadius() {
        val (a, view) = start()
        idleUntil { server.requests.any { it.startsWith("/opendata.adsb.fi/") } }
        val first = server.requests.last { it.startsWith("/opendata.adsb.fi/") }
        // MENU, two downs and centre take the range from the 50 set in start to 100.
        keys(a, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(100, prefs.rangeMi)
        // The flight path ends with the radius in nm. The first request used the old radius, and
        // the wait ends once a poll uses the new one.
        val radius = "/dist/${view.fetchRadiusNm()}"
        assertFalse(first.endsWith(radius))
        idleUntil { server.requests.last().endsWith(radius) }
    }

    @Test fun rowsFollowTheUnitsAndShowOnlyPlausibleRoutes() {
        feed += plane("4ca1b2", "BAW123", 51.47, -0.62)
        feed += plane("3c4dd1", "DLH4AB", 51.60, -0.36)
        val (a, view) = start()
        // Waits for BAW123's route to be stored and for DLH4AB's lookup to be sent. The 2 s sleep
        // and idle then give DLH4AB's answer time to land.
        idleUntil { view.traffic.byHex["4ca1b2"]?.route != null && server.requests.any { "DLH4AB" in it } }
        Thread.sleep(2000)
        idle(100)
        val baw = view.traffic.byHex.getValue("4ca1b2")
        assertEquals("LHR LHR city → JFK JFK city", baw.rowRoute)
        // DLH4AB's route from FRA to MUC does not pass near this plane's place over London, and
        // the test expects it to be dropped, leaving an empty route row.
        assertNull(view.traffic.byHex.getValue("3c4dd1").route)
        assertEquals("", view.traffic.byHex.getValue("3c4dd1").rowRoute)
        val seen = ArrayList<String>()
        seen += baw.rowAlt + " | " + baw.rowDist
        // Three downs reach the units item. Each centre press then steps the units, giving the
        // nautical and metric rows below.
        keys(a, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        repeat(2) {
            keys(a, KeyEvent.KEYCODE_DPAD_CENTER)
            seen += baw.rowAlt + " | " + baw.rowDist
        }
        // 35,000 ft is 10,668 m, and 420 kt is 483 mph or 778 km/h. 0.26° of longitude at 51.47°
        // is about 9.7 nm, shown as 10 nm, 11 mi or 18 km west of home.
        assertEquals(
            listOf("35,000 ft · 483 mph | 11 mi W", "35,000 ft · 420 kt | 10 nm W", "10,668 m · 778 km/h | 18 km W"),
            seen
        )
    }

    @Test fun tourMovesToTheNextAircraftAfterItsInterval() {
        feed += plane("4ca1b2", "BAW123", 51.47, -0.62)
        feed += plane("3c4dd1", "DLH4AB", 51.50, -0.36)
        val (_, view) = start(tour = true)
        idleUntil { view.toured != null }
        // Both planes are on the board when the tour starts with 3c4dd1, and it moves on to 4ca1b2
        // once TOUR_MS of app time has passed.
        assertEquals("3c4dd1", view.toured!!.hex)
        idle(SkyboardView.TOUR_MS)
        assertEquals("4ca1b2", view.toured!!.hex)
    }

    @Test fun searchSetsAManualHomeAndAutomaticLocationClearsIt() {
        val (main, view) = start()
        prefs.manualLocation = false
        // Manual location is turned off here so the later check shows that choosing a place turns
        // it back on. MENU and centre then start LocationActivity for a result.
        keys(main, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_CENTER)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name, started.intent.component!!.className)
        val search = Robolectric.buildActivity(LocationActivity::class.java, started.intent).setup().get()
        // ENTER in the empty field shows a prompt and sends no geocoding request.
        keys(search, KeyEvent.KEYCODE_ENTER)
        assertTrue("Type a place name" in texts(search.window.decorView))
        assertFalse(server.requests.any { it.startsWith("/geocoding") })
        (search.window.decorView.findFocus() as TextView).append("Paris")
        keys(search, KeyEvent.KEYCODE_ENTER)
        idleUntil { "Paris, Île-de-France, FR" in texts(search.window.decorView) }
        idle(100)
        // Down moves to the first result, Paris in France, and centre picks it and finishes the
        // search activity.
        keys(search, KeyEvent.KEYCODE_DPAD_DOWN)
        keys(search, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(search.isFinishing)
        // The result is passed back by hand, as Board's stack does for scripts. It becomes the
        // view's home and sets manualLocation.
        shadowOf(main).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertEquals("Paris, Île-de-France, FR", view.home!!.name)
        assertTrue(prefs.manualLocation)
        // MENU, down and centre turn manual location off. The IP lookup then sets the home to
        // Hounslow, England, and a home stays stored in Prefs.
        keys(main, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(prefs.manualLocation)
        idleUntil { view.home?.name == "Hounslow, England" }
        assertNotNull(prefs.home)
    }
}
