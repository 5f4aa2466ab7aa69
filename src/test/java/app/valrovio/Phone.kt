/*
 * A test client for the hub. pair starts pairing over HTTP, reads the code from Pairing in the
 * same process, and keeps the session cookie. Later requests and the WebSocket handshake send that
 * cookie. open collects incoming text frames into JSON objects on received, and next drains them;
 * open must come before send or next.
 */
package app.valrovio

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** A phone that pairs over HTTP and talks to the hub through the WebSocket. */
class Phone(private val base: String = "http://127.0.0.1:${RemoteService.PORT}") {
    private val http = HttpClient.newHttpClient()
    /**
     * Empty means unpaired, and then no Cookie header is sent.
     */
    var cookie = ""
    val received = LinkedBlockingQueue<JSONObject>()
    private var socket: WebSocket? = null

    fun get(path: String): HttpResponse<ByteArray> = http.send(
        HttpRequest.newBuilder(URI("$base$path")).apply { if (cookie.isNotEmpty()) header("Cookie", cookie) }.build(),
        HttpResponse.BodyHandlers.ofByteArray())

    fun pair(): Phone {
        get("/api/pair/start")
        val answer = get("/api/pair?code=${Pairing.getCode()}")
        // Keeps only name=value, dropping the attributes after the first ';'.
        cookie = answer.headers().firstValue("Set-Cookie").get().substringBefore(';')
        return this
    }

    fun open(): Phone {
        val text = StringBuilder()
        socket = http.newWebSocketBuilder().apply { if (cookie.isNotEmpty()) header("Cookie", cookie) }
            .buildAsync(URI(base.replace("http", "ws") + "/ws"), object : WebSocket.Listener {
                override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    // A message can arrive in several frames, so text builds up until the last
                    // one, then is parsed and cleared.
                    text.append(data)
                    if (last) { received.add(JSONObject(text.toString())); text.setLength(0) }
                    // Asks for the next frame; without this the listener receives nothing more.
                    // Returning null marks the data as handled at once.
                    ws.request(1); return null
                }
            }).get(10, TimeUnit.SECONDS)
        return this
    }

    fun send(json: String) { socket!!.sendText(json, true).get(10, TimeUnit.SECONDS) }

    /** The next message of the given type that [holds]. */
    fun next(type: String, holds: (JSONObject) -> Boolean = { true }): JSONObject? {
        while (true) {
            // After 10 s with no message this gives null. Messages of other types or failing holds
            // are consumed and lost.
            val m = received.poll(10, TimeUnit.SECONDS) ?: return null
            if (m.optString("t") == type && holds(m)) return m
        }
    }
}
