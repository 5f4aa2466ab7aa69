/*
 * Serves the web UI, a JSON API and a WebSocket on one NanoWSD port. serveHttp matches exact paths
 * in order: static assets and icons, then the open info and pairing calls, then a guard that
 * answers 401 to any other /api/ path without an allowed cookie, then the paired API; any
 * exception becomes a 500. Each WebSocket decides pairing once from its handshake cookie; paired
 * sockets join hub.clients, receive hub.state() and pass JSON messages to hub.handle. isSecure
 * decides whether plain-HTTP pages redirect and whether the cookie carries Secure.
 */
package app.valrovio

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.ByteArrayInputStream
import java.io.IOException
import org.json.JSONObject

/**
 * The whole local surface: the static web UI, a small JSON API (mostly behind the
 * pairing cookie), and the live WebSocket.
 */
class Server(
    port: Int,
    private val context: Context,
    private val hub: Hub,
    private val media: Media,
    private val secureUrl: () -> String?,
    private val isSecure: Boolean,
) : NanoWSD(port) {

    /**
     * One Client per upgrade; its pairing comes from the handshake's cookie header.
     */
    override fun openWebSocket(handshake: IHTTPSession): WebSocket = Client(handshake)

    override fun serveHttp(session: IHTTPSession): Response {
        val uri = session.uri
        return try {
            when {
                // On plain HTTP the page redirects to the secure URL when there is one;
                // `?plain=1` keeps it on plain HTTP.
                uri == "/" || uri == "/index.html" -> {
                    // On the secure server secureUrl is not called; on plain HTTP a null secureUrl
                    // or a plain parameter leaves toHttps null and serves the page.
                    val toHttps = (if (isSecure) null else secureUrl()).takeIf { session.parameters["plain"] == null }
                    when {
                        toHttps != null ->
                            NanoHTTPD.newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, "text/plain", "").apply {
                                addHeader("Location", toHttps)
                            }
                        // The updater's page unless `?builtin` is given, else the copy bundled in the APK.
                        else -> {
                            // A null from the updater falls back to the bundled asset, as does any
                            // builtin parameter.
                            val fresh = if (session.parameters["builtin"] == null) hub.updater.page() else null
                            if (fresh != null) bytes(fresh, "text/html; charset=utf-8", immutable = false)
                            else asset("index.html", "text/html; charset=utf-8")
                        }
                    }
                }
                uri == "/manifest.webmanifest" -> asset("manifest.webmanifest", "application/manifest+json")
                uri == "/haptics" -> asset("haptics.html", "text/html; charset=utf-8")
                uri == "/sw.js" -> asset("sw.js", "text/javascript; charset=utf-8")
                uri == "/licenses" -> asset("licenses.txt", "text/plain; charset=utf-8")
                // Generated icons use the default immutable caching of one day.
                uri == "/icon-180.png" -> bytes(Icon.png(180), "image/png")
                uri == "/icon-512.png" -> bytes(Icon.png(512), "image/png")

                // Reachable before pairing; secure is JSON null when there is no secure URL.
                uri == "/api/info" -> json(JSONObject().put("name", hub.name).put("secure", secureUrl() ?: JSONObject.NULL).toString())
                uri == "/api/pair/start" -> { hub.pairStart(); json("""{"ok":true}""") }
                uri == "/api/pair" -> {
                    // A missing code is passed as an empty string; a null token means 403 and no
                    // cookie.
                    val token = hub.pair(session.parameters["code"]?.firstOrNull().orEmpty())
                    if (token == null) NanoHTTPD.newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Wrong code")
                    else json("""{"ok":true}""").apply {
                        // HttpOnly hides the token from scripts; Secure is added only on the HTTPS
                        // server, so plain HTTP still stores the cookie.
                        addHeader("Set-Cookie", "bfr=$token; Max-Age=315360000; Path=/; HttpOnly; SameSite=Lax${if (isSecure) "; Secure" else ""}")
                    }
                }

                // Order matters: routes above stay open, every /api/ route below needs pairing,
                // and unknown non-API paths fall through to 404.
                uri.startsWith("/api/") && !hub.allowed(session.headers["cookie"]) ->
                    NanoHTTPD.newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Not paired")

                uri == "/api/peers" -> json(hub.peerList().toString())
                uri == "/api/shortcuts" -> json(hub.shortcuts().toString())
                uri == "/api/apps" -> json(hub.apps().toString())
                uri == "/api/banner" -> {
                    val id = session.parameters["id"]?.firstOrNull().orEmpty()
                    // An unknown id gives 404.
                    hub.banner(id)?.let { bytes(it, "image/png") } ?: notFound()
                }
                uri == "/api/inputs" -> json(hub.inputs().toString())
                // no-cache because each capture differs.
                uri == "/api/screen" -> hub.screen()?.let { bytes(it, "image/jpeg", immutable = false) } ?: notFound()
                uri == "/api/art" -> media.art?.let { bytes(it, "image/jpeg") } ?: notFound()

                else -> notFound()
            }
        } catch (e: Exception) {
            // The exception message is sent as the body, or "error" when it has none.
            NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message ?: "error")
        }
    }

    /**
     * Read whole into memory with no-cache so updated assets show; a missing asset throws and
     * becomes a 500.
     */
    private fun asset(name: String, mime: String): Response = bytes(context.assets.open(name).use { it.readBytes() }, mime, immutable = false)

    private fun bytes(data: ByteArray, mime: String, immutable: Boolean = true): Response =
        NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, ByteArrayInputStream(data), data.size.toLong()).apply {
            addHeader("Cache-Control", if (immutable) "public, max-age=86400" else "no-cache")
        }

    /**
     * no-store keeps API answers out of every cache.
     */
    private fun json(text: String) = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", text)
        .apply { addHeader("Cache-Control", "no-store") }

    private fun notFound() = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")

    private inner class Client(handshake: IHTTPSession) : NanoWSD.WebSocket(handshake) {
        // Checked once at handshake; later pairing does not unlock an open socket.
        private val paired = hub.allowed(handshake.headers["cookie"])

        override fun onOpen() {
            // Unpaired sockets get a locked notice, never join clients and ignore all messages.
            if (!paired) { runCatching { send("""{"t":"locked"}""") }; return }
            hub.clients.add(this)
            runCatching { send(hub.state().toString()) }
        }
        override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            hub.clients.remove(this)
        }
        override fun onMessage(message: NanoWSD.WebSocketFrame) {
            if (!paired) return
            // Non-JSON text is dropped and errors from hub.handle are swallowed, so one bad
            // message does not close the socket.
            val obj = runCatching { JSONObject(message.textPayload) }.getOrNull() ?: return
            runCatching { hub.handle(obj, this) }
        }
        override fun onPong(pong: NanoWSD.WebSocketFrame?) {}
        // An I/O error removes the client just as a close does.
        override fun onException(exception: IOException?) { hub.clients.remove(this) }
    }
}
