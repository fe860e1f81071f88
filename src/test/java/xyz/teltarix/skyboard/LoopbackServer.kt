package xyz.teltarix.skyboard

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A test server on 127.0.0.1 that the app reaches through the `skyboard.api` setting. Each
 * request's path (host first, as Http builds it) is recorded and answered by [answer], which
 * returns a status and a body; start() points Http at the server, close() points it back.
 */
class LoopbackServer(private val answer: (path: String) -> Pair<Int, String>) : AutoCloseable {

    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    fun start(): LoopbackServer {
        server.createContext("/") { ex ->
            val path = ex.requestURI.toString()
            requests.add(path)
            val (code, body) = answer(path)
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("skyboard.api", "http://127.0.0.1:${server.address.port}")
        return this
    }

    override fun close() {
        System.clearProperty("skyboard.api")
        server.stop(0)
    }
}
