/*
 * Looks up flight routes for callsigns from a remote JSON API on a background thread and keeps the
 * answers for the calling thread. get answers from the cache at once; on a miss it queues at most
 * one fetch per callsign, runs fetch and parse on the single worker, then hands the result back
 * through post. Pending, cache and backoff state are changed only in get, put and that posted
 * runnable, never on the worker thread. A failed fetch pauses all new fetches for 30 s. plausible
 * checks a known route against a live position.
 */
package xyz.teltarix.skyboard

import android.os.SystemClock
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Route enrichment from adsbdb.com. Fetches origin/destination airports for a
 * callsign with client-side throttling and a bounded cache.
 */
class Routes(private val post: (Runnable) -> Unit) {

    /**
     * Called through post after a fetched route or known miss is stored; failures do not trigger
     * it.
     */
    var onUpdate: (() -> Unit)? = null

    /**
     * A null value is a cached miss, which is why get tests containsKey rather than the value.
     */
    private val cache = HashMap<String, Route?>()
    /**
     * Callsigns with a fetch in flight; at most MAX_PENDING at once, and a duplicate add is
     * refused.
     */
    private val pending = HashSet<String>()
    /**
     * Elapsed-realtime deadline before which get starts no fetch; set 30 s ahead after a failure.
     */
    private var retryAfterMs = 0L
    /**
     * One thread, so fetches run strictly one after another and the sleep below spaces them.
     */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "skyboard-routes").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } }

    /** Cached route, or null while unknown / not yet fetched. Starts a fetch when [fetchIfMissing] is set. */
    fun get(callsign: String, fetchIfMissing: Boolean): Route? {
        if (callsign.isEmpty()) return null
        if (cache.containsKey(callsign)) return cache[callsign]
        val now = SystemClock.elapsedRealtime()
        if (!fetchIfMissing || now < retryAfterMs || !looksLikeFlight(callsign)) return null
        if (pending.size >= MAX_PENDING || !pending.add(callsign)) return null
        executor.execute {
            // Any exception, including a rethrown rate or server status, becomes the FAILED
            // sentinel.
            val result = try { fetch(callsign) } catch (e: Exception) { FAILED }
            // Holds the worker so the next queued fetch starts at least 1.2 s after this one ends.
            try { Thread.sleep(SPACING_MS) } catch (_: InterruptedException) {}
            post.invoke(Runnable {
                pending.remove(callsign)
                if (result === FAILED) {
                    // Nothing is cached here, so a later get may fetch this callsign again once
                    // the pause ends.
                    retryAfterMs = SystemClock.elapsedRealtime() + 30000
                } else {
                    // The whole cache is dropped once it exceeds 800 entries, not one entry at a
                    // time.
                    if (cache.size > MAX_CACHE) cache.clear()
                    cache[callsign] = result
                    onUpdate?.invoke()
                }
            })
        }
        // A miss always returns null now; the caller learns of the result through onUpdate.
        return null
    }

    /** Seed the cache. */
    fun put(callsign: String, route: Route?) { cache[callsign] = route }

    fun shutdown() { executor.shutdownNow() }

    companion object {
        private const val SPACING_MS = 1200L
        private const val MAX_PENDING = 6
        private const val MAX_CACHE = 800
        /**
         * Compared by identity, so even a parsed route with equal fields never counts as a
         * failure.
         */
        private val FAILED = Route("", "", 0.0, 0.0, "", "", 0.0, 0.0)

        /**
         * Example: "BAW123" has length 6, three capitals and a digit fourth, so true; "N123AB"
         * fails the letter test.
         */
        fun looksLikeFlight(cs: String): Boolean =
            cs.length in 4..8 && cs.take(3).all { it in 'A'..'Z' } && cs[3].isDigit()

        @Throws(IOException::class, JSONException::class)
        fun fetch(callsign: String): Route? {
            val body = try {
                Http.get("https://api.adsbdb.com/v0/callsign/$callsign", 10000)
            } catch (e: HttpStatusException) {
                // Returning null here makes the worker cache a miss, so the callsign is not asked
                // for again.
                if (e.code == 404 || e.code == 400) return null   // unknown callsign — cache the miss
                throw e                                           // rate/server error — retried later
            }
            return parse(body)
        }

        fun parse(body: String): Route? {
            val r = JSONObject(body).optJSONObject("response") ?: return null
            val fr = r.optJSONObject("flightroute") ?: return null
            val o = fr.optJSONObject("origin") ?: return null
            val d = fr.optJSONObject("destination") ?: return null
            // Prefers the IATA code and falls back to ICAO; optString yields "" when a key is
            // absent.
            val oc = o.optString("iata_code").ifEmpty { o.optString("icao_code") }
            val dc = d.optString("iata_code").ifEmpty { d.optString("icao_code") }
            return if (oc.isEmpty() || dc.isEmpty()) null else Route(
                oc, o.optString("municipality"), o.optDouble("latitude", 0.0), o.optDouble("longitude", 0.0),
                dc, d.optString("municipality"), d.optDouble("latitude", 0.0), d.optDouble("longitude", 0.0),
            )
        }

        /** True when the plane lies plausibly between origin and destination. */
        fun plausible(r: Route, lat: Double, lon: Double): Boolean {
            val span = Geo.distanceMi(r.originLat, r.originLon, r.destLat, r.destLon)
            val detour = (Geo.distanceMi(r.originLat, r.originLon, lat, lon)
                    + Geo.distanceMi(lat, lon, r.destLat, r.destLon))
            // Example: with a 1000 mi span the path through the plane may be up to 1370 mi.
            return detour <= span * 1.25 + 120
        }
    }
}
