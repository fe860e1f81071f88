/*
 * Runs the board's lifecycle: onCreate builds the catalog, map store, traffic, routes and view and
 * wires them together, onResume starts aircraft polling and an IP location lookup, and onPause
 * stops both. Network work runs on one background thread and every result is posted back to the
 * main looper, where all mutable fields are read and written. The pollGen counter makes replies
 * from superseded fetches be discarded. Home comes from Locator or from LocationActivity; picking
 * one manually sets prefs.manualLocation, which stops automatic relocation.
 */
package xyz.teltarix.skyboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

/** Full-screen Skyboard. Owns live aircraft polling and wires location, search, and preferences. */
class MainActivity : Activity(), SkyboardView.Host {

    companion object {
        /**
         * Delay before the next poll after a successful fetch.
         */
        private const val POLL_MS = 6000L
        /**
         * Matched in onActivityResult to recognise the location search reply.
         */
        private const val REQ_LOCATION = 7
    }

    private val api = FlightApi()
    private lateinit var traffic: Traffic
    private lateinit var routes: Routes
    private lateinit var prefs: Prefs
    private lateinit var store: MapStore
    private lateinit var view: SkyboardView

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread serialises fetches and location lookups, so a slow lookup delays the next
     * aircraft fetch.
     */
    private val net: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "skyboard-net").apply { isDaemon = true }
    }
    /**
     * Handed to the view for map work, below normal priority so it yields to other threads.
     */
    private val mapEx: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "skyboard-map").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
    }

    /**
     * True only between onResume and onPause; poll and the posted replies stop when it is false.
     */
    private var running = false
    /**
     * Bumped on every restart and on pause; a reply whose captured value differs is ignored.
     */
    private var pollGen = 0
    /**
     * Consecutive failed fetches; drives the retry backoff and resets on success.
     */
    private var failures = 0
    /**
     * Radius used by the latest poll, compared in onCoverageChanged.
     */
    private var lastRadius = 0
    /**
     * Guards against overlapping IP lookups; cleared on the main thread when a result arrives.
     */
    private var locating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        prefs = Prefs(this)
        val catalog = Catalog(
            try { assets.open("airlines.tsv") } catch (_: IOException) { null },
            try { assets.open("aircraft_types.tsv") } catch (_: IOException) { null }
        )
        // A missing asset yields null instead of an exception.
        store = MapStore { name -> try { assets.open(name) } catch (_: IOException) { null } }
        traffic = Traffic(catalog)
        // Routes gets a way to run work on the main thread, so its updates reach the view there.
        routes = Routes { r -> main.post(r) }
        view = SkyboardView(this)
        view.setMapExecutor(mapEx)
        view.setHost(this)
        view.attach(prefs, store, traffic, routes)
        routes.onUpdate = { view.onRouteUpdate() }
        setContentView(view)
        view.requestFocus()
        // A saved home shows at once; otherwise a status line shows until locate succeeds.
        prefs.home?.let { view.setHome(it) } ?: view.setStatus("Finding your location…")
    }

    override fun onResume() {
        super.onResume()
        running = true
        hideSystemUi()
        view.requestFocus()
        view.resume()
        if (!prefs.manualLocation) locate() // refresh the IP-based location
        restartPolling()
    }

    override fun onPause() {
        super.onPause()
        running = false
        // Any fetch still running on the net thread will find a changed generation and drop its
        // reply.
        pollGen++
        main.removeCallbacks(pollTask)
        main.removeCallbacks(locateRetry)
    }

    override fun onDestroy() {
        super.onDestroy()
        net.shutdownNow()
        mapEx.shutdownNow()
        routes.shutdown()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
    }

    // ── aircraft ────────────────────────────────────────────────────────────

    private fun restartPolling() {
        pollGen++
        main.removeCallbacks(pollTask)
        // Posted rather than called, so the first poll runs after the current callback finishes.
        if (running) main.post(pollTask)
    }

    private val pollTask = Runnable { poll() }

    private fun poll() {
        if (!running) return
        // No home yet: check again every second without fetching.
        val home = view.home ?: run {
            main.postDelayed(pollTask, 1000)
            return
        }
        val nm = view.fetchRadiusNm()
        lastRadius = nm
        // Captured so the reply can tell whether polling restarted meanwhile.
        val gen = pollGen
        net.execute {
            val list = try {
                api.fetch(home.lat, home.lon, nm)
            } catch (_: Exception) {
                null
            }
            val src = api.providerName
            main.post {
                // Drops replies that arrive after a pause or a restart.
                if (!running || gen != pollGen) return@post
                if (list != null) {
                    failures = 0
                    traffic.apply(list, SystemClock.elapsedRealtime())
                    view.onFeed(true, src)
                } else {
                    failures++
                    view.onFeed(false, src)
                }
                // Backoff grows by 4 s per failure: 1 failure waits 4 s, 2 wait 8 s, and from the
                // 8th on (32 s) it is capped at 30 s.
                val wait = if (list != null) POLL_MS else min(30000L, failures * 4000L)
                main.postDelayed(pollTask, wait)
            }
        }
    }

    private fun applyHome(h: Home) {
        view.setHome(h)
        restartPolling()
    }

    // ── location ────────────────────────────────────────────────────────────

    private val locateRetry = Runnable { if (running && !prefs.manualLocation) locate() }

    private fun locate() {
        if (locating) return
        locating = true
        net.execute {
            val r = Locator.fromIp()
            main.post {
                locating = false
                // A manual choice made while this lookup ran wins.
                if (prefs.manualLocation) return@post
                if (r == null) {
                    // Keep whatever home is on screen; only report and retry when there is none.
                    if (view.home == null) {
                        view.setStatus("Couldn't find your location — press Menu to set it. Retrying…")
                        // Cleared first so repeated failures never queue more than one retry.
                        main.removeCallbacks(locateRetry)
                        main.postDelayed(locateRetry, 15000)
                    }
                    return@post
                }
                val current = view.home
                // Only relocate when the new fix is more than 20 miles away or there is no home yet.
                if (current != null &&
                    Geo.distanceMi(current.lat, current.lon, r.lat, r.lon) <= 20
                ) return@post
                // Fall back to the nearest known place when the locator returned no name.
                val name = r.name.ifEmpty { store.nearestPlace(r.lat, r.lon)?.name ?: "" }
                val h = Home(r.lat, r.lon, name)
                // Saved so the next onCreate can show it at once.
                prefs.home = h
                applyHome(h)
            }
        }
    }

    // ── SkyboardView.Host ───────────────────────────────────────────────────

    override fun onCoverageChanged() {
        // Restarts only when the radius really changed, so other coverage changes don't reset the
        // poll timer.
        if (running && view.fetchRadiusNm() != lastRadius) restartPolling()
    }

    override fun onOpenLocationSearch() {
        startActivityForResult(Intent(this, LocationActivity::class.java), REQ_LOCATION)
    }

    override fun onUseAutomaticLocation() {
        prefs.manualLocation = false
        locate()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_LOCATION && resultCode == RESULT_OK && data != null) {
            // Missing extras would default to 0.0.
            val h = Home(
                data.getDoubleExtra("lat", 0.0),
                data.getDoubleExtra("lon", 0.0),
                data.getStringExtra("name") ?: ""
            )
            // Set before applyHome, so a lookup reply still pending is ignored by the
            // manualLocation check in locate.
            prefs.manualLocation = true
            prefs.home = h
            applyHome(h)
        }
    }
}
