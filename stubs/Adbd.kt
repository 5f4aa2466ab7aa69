/*
 * Stand-in for the TV's own adbd, a device daemon that is not rebuilt here. It listens on loopback
 * and speaks the adb wire protocol to adblib: CNXN, AUTH (any public key offered is accepted, as a
 * user allowing the prompt would), OPEN of `shell:` and `exec:` streams, WRTE, OKAY and CLSE. Each
 * command is printed and kept in `commands`, so a run shows what the app asked of the TV. `input`,
 * `am` and `nohup` do nothing more; `dumpsys window` gives a focus line for the app last started
 * with `am start -n`; `dumpsys input_method` shows a keyboard up over an email field whose action
 * is search while com.example.news is in front, and none otherwise; `screencap` gives a frame
 * computed here (width, height, format, colour space, then RGBA pixels); any other program gets
 * the shell's not-found text and its stream is closed.
 * With [pairing] it is adbd's wireless connect port: CNXN is answered with STLS, TLS 1.3 follows
 * with the host's key (Host.signing), and a client whose key has paired there speaks adb inside TLS.
 */
package stubs

import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/** Takes each connection to [server] on a daemon thread of its own, where [session] has it until it is closed. */
internal fun serve(server: ServerSocket, name: String, session: (Socket) -> Unit) {
    Thread({
        while (!server.isClosed) {
            val s = runCatching { server.accept() }.getOrNull() ?: break
            Thread({ runCatching { session(s) }; runCatching { s.close() } }, "$name-session").apply { isDaemon = true; start() }
        }
    }, name).apply { isDaemon = true; start() }
}

class Adbd(port: Int = 0, private val pairing: AdbPairing? = null) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    /** Every shell and exec command, in the order given. */
    val commands = LinkedBlockingQueue<String>()
    /** The package in front, as the last `am start -n` left it. */
    @Volatile var front = "com.android.tv.launcher"
    var width = 1280
    var height = 720

    private val tls = pairing?.let {
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("adbd", Host.signing.privateKey, CharArray(0), arrayOf(Host.signing.certificate)) }
        val keys = KeyManagerFactory.getInstance("PKIX").apply { init(store, CharArray(0)) }
        // Any client certificate is taken in the handshake; whether its key has paired is asked after.
        val anyone = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        SSLContext.getInstance("TLSv1.3").apply { init(keys.keyManagers, arrayOf(anyone), null) }
    }

    init { serve(server, "adbd") { session(it) } }

    override fun close() = server.close()

    private class Message(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private fun read(i: DataInputStream): Message {
        val head = ByteArray(24).also { i.readFully(it) }
        val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val data = ByteArray(b.getInt(12)).also { i.readFully(it) }
        return Message(b.getInt(0), b.getInt(4), b.getInt(8), data)
    }

    private fun send(o: OutputStream, cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) = synchronized(o) {
        val b = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(cmd.inv()).put(data)
        o.write(b.array()); o.flush()
    }

    private fun session(plain: Socket) {
        var i = DataInputStream(plain.getInputStream())
        var o = plain.getOutputStream()
        val banner = "device::ro.product.name=standin;\u0000".toByteArray()
        var streams = 0
        while (true) {
            val m = read(i)
            when (m.cmd) {
                CNXN -> if (tls == null) send(o, AUTH, 1, 0, token()) else {
                    send(o, STLS, 0x01000000, 0)
                    require(read(i).cmd == STLS)
                    val s = tls.socketFactory.createSocket(plain, null, plain.port, true) as SSLSocket
                    s.useClientMode = false; s.needClientAuth = true; s.enabledProtocols = arrayOf("TLSv1.3")
                    s.startHandshake()
                    if (!pairing!!.allows(s.session.peerCertificates[0].publicKey as RSAPublicKey)) return println("adbd: key not paired")
                    i = DataInputStream(s.inputStream); o = s.outputStream
                    send(o, CNXN, 0x01000000, 4096, banner)
                }
                // A signature cannot be checked against keys never offered: ask again, so the key comes.
                AUTH -> if (m.arg0 == 3) send(o, CNXN, 0x01000000, 4096, banner)
                    else send(o, AUTH, 1, 0, token())
                OPEN -> {
                    val local = ++streams
                    // A real adbd starts the process before its OKAY, and the output comes later still;
                    // adblib misses an OKAY that comes before it waits, and takes the CLSE as a refusal.
                    Thread.sleep(30)
                    send(o, OKAY, local, m.arg0)
                    Thread.sleep(30)
                    val service = String(m.data).trimEnd('\u0000')
                    val cmd = service.substringAfter(':')
                    println("adbd: $cmd")
                    commands.add(cmd)
                    val out = run(cmd)
                    if (out.isNotEmpty()) for (part in out.asList().chunked(4096)) send(o, WRTE, local, m.arg0, part.toByteArray())
                    send(o, CLSE, local, m.arg0)
                }
                WRTE -> send(o, OKAY, m.arg1, m.arg0)
            }
        }
    }

    /** A fresh AUTH token to be signed. */
    private fun token() = ByteArray(20).also { java.util.Random().nextBytes(it) }

    /** What the command prints. */
    private fun run(cmd: String): ByteArray {
        val words = cmd.trim().split(Regex("\\s+")).dropWhile { '=' in it || it == "exec" }
        return when (words.firstOrNull()) {
            "input", "nohup" -> ByteArray(0)
            "am" -> {
                Regex("""-n '?([\w.]+)/""").find(cmd)?.let { front = it.groupValues[1] }
                ByteArray(0)
            }
            "dumpsys" -> when (words.getOrNull(1)) {
                "window" -> "  mCurrentFocus=Window{1f2e3d u0 $front/$front.MainActivity}\n".toByteArray()
                "input_method" -> (if (front == "com.example.news") "  mInputShown=true\n  mCurEditorInfo: inputType=0x21 imeOptions=0x3\n"
                    else "  mInputShown=false\n").toByteArray()
                else -> ByteArray(0)
            }
            "screencap" -> frame()
            else -> "/system/bin/sh: ${words.firstOrNull().orEmpty()}: not found\n".toByteArray()
        }
    }

    /** A gradient frame in screencap's raw form. */
    private fun frame(): ByteArray {
        val b = ByteBuffer.allocate(16 + width * height * 4).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(width).putInt(height).putInt(1).putInt(0)
        for (y in 0 until height) for (x in 0 until width)
            b.put((x * 255 / width).toByte()).put((y * 255 / height).toByte()).put(0x80.toByte()).put(0xff.toByte())
        return b.array()
    }

    companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val STLS = 0x534c5453
    }
}
