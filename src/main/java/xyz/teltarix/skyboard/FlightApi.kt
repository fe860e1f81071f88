package xyz.teltarix.skyboard

import java.io.IOException
import java.util.Locale

/**
 * Live ADS-B flight data from community feeds, all parsed by [FlightParser]:
 *
 *   * adsb.fi    — `https://opendata.adsb.fi/api/v3/lat/{lat}/lon/{lon}/dist/{radiusNm}`
 *   * adsb.lol   — `https://api.adsb.lol/v2/point/{lat}/{lon}/{radiusNm}`
 *
 * Providers are tried in turn; the one that succeeds stays current, so later
 * calls start with it instead of re-probing a failed endpoint.
 */
class FlightApi {

    /**
     * @param name        short label of the provider
     * @param urlFormat   format string taking (lat, lon, radiusNm)
     */
    class Provider(val name: String, val urlFormat: String)

    // adsb.fi first, adsb.lol behind it.
    private val providers = listOf(
        Provider("adsb.fi", "https://opendata.adsb.fi/api/v3/lat/%.4f/lon/%.4f/dist/%d"),
        Provider("adsb.lol", "https://api.adsb.lol/v2/point/%.4f/%.4f/%d"),
    )

    private var current = 0
    val providerName: String get() = providers[current].name

    /**
     * Fetches aircraft around the given point, trying each provider in turn.
     *
     * @param radiusNm search radius in nautical miles (clamped to 1..250).
     */
    @Throws(IOException::class)
    fun fetch(lat: Double, lon: Double, radiusNm: Int): List<RawAircraft> {
        var lastError: Exception? = null
        for (i in providers.indices) {
            val provider = providers[current]
            try {
                val url = String.format(Locale.US, provider.urlFormat, lat, lon, radiusNm.coerceIn(1, 250))
                return FlightParser.parse(Http.get(url))
            } catch (e: Exception) {
                lastError = e
                current = (current + 1) % providers.size   // try the next provider
            }
        }
        throw IOException("All flight data providers failed: ${lastError?.message}", lastError)
    }
}
