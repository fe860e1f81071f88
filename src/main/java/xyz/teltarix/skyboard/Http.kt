package xyz.teltarix.skyboard

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking HTTP GET. The system property `skyboard.api` (for example `http://127.0.0.1:8765`),
 * read on each call, redirects `https://HOST/PATH` to `<skyboard.api>/HOST/PATH`, which is how
 * the app is pointed at the stand-in server in stubs/; unset, the real address is used.
 */
object Http {

    @Throws(IOException::class)
    fun get(url: String, timeoutMs: Int = 10000): String {
        val api = System.getProperty("skyboard.api")
        val target = if (api.isNullOrEmpty()) url else api.trimEnd('/') + "/" + url.substringAfter("://")
        val conn = URL(target).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            if (code !in 200..299) throw HttpStatusException(code)
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }
}

/** A reply whose status lies outside 200..299. */
class HttpStatusException(val code: Int) : IOException("HTTP $code")
