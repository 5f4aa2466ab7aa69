/*
 * Stand-in for the licence server, which is outside code and not had here: it takes the app's
 * POSTs to /check and /status and always refuses, so no key or purchase passes the app's check.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class LicenceServer(port: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { x ->
            x.requestBody.readBytes()
            val body = """{"ok":false,"error":"This licence server accepts no key."}""".toByteArray()
            x.responseHeaders.add("Content-Type", "application/json")
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
