/*
 * Holds one connection to this device's own adbd through adblib. The key pair lives in the app's
 * files and is made on first use. A daemon thread connects, over TLS through wireless.socket()
 * once wireless debugging has announced its connect port, else to adbd's plain TCP port on
 * loopback. A stream that cannot be opened drops the connection and the thread connects again;
 * each connect and drop calls changed. shell and exec read a stream to its end; while not
 * connected they throw, so the callers' own fallbacks run.
 */
package app.valrovio

import android.content.Context
import android.util.Base64
import android.util.Log
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import com.tananaev.adblib.AdbStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/** The TV's own adbd, reached over loopback. */
class Adb(context: Context, private val changed: () -> Unit) {
    private val keyFile = File(context.filesDir, "adbkey")
    private val pubFile = File(context.filesDir, "adbkey.pub")

    private val crypto: AdbCrypto by lazy {
        val base64 = { data: ByteArray -> Base64.encodeToString(data, Base64.NO_WRAP) }
        runCatching { AdbCrypto.loadAdbKeyPair(base64, keyFile, pubFile) }.getOrNull()
            ?: AdbCrypto.generateAdbKeyPair(base64).also { it.saveAdbKeyPair(keyFile, pubFile) }
    }

    val wireless = Wireless(context, keyFile, pubFile) { crypto.adbPublicKeyPayload }

    @Volatile private var connection: AdbConnection? = null
    @Volatile private var running = true
    private var thread: Thread? = null
    private val opening = Any()

    fun isConnected(): Boolean = connection != null

    /** The command's whole output. */
    fun shell(cmd: String): String = String(readAll(open("shell:$cmd")))

    /** The raw output of the `exec:` service, with no terminal in between. */
    fun exec(cmd: String): ByteArray = readAll(open("exec:$cmd"))

    fun open(service: String): AdbStream {
        val c = connection ?: throw IOException("adb is not connected")
        return try {
            // adblib numbers streams without a lock: two opens at once could share an id.
            synchronized(opening) { c.open(service) }
        } catch (e: IOException) {
            drop(c); throw e
        }
    }

    private fun readAll(stream: AdbStream): ByteArray {
        val out = ByteArrayOutputStream()
        try {
            while (true) out.write(stream.read() ?: break)
        } catch (_: IOException) {
            // adblib ends a stream the other side closed with an IOException.
        } finally {
            runCatching { stream.close() }
        }
        return out.toByteArray()
    }

    /** Keeps a connection up, trying again every few seconds. */
    fun start() {
        if (thread != null) return
        thread = Thread({
            while (running) {
                try {
                    if (connection == null) connect()
                    Thread.sleep(3000)
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.d(TAG, "connect failed: ${e.message}")
                    runCatching { Thread.sleep(3000) }.onFailure { break }
                }
            }
        }, "bfr-adb").apply { isDaemon = true; start() }
    }

    private fun connect() {
        val socket = wireless.socket() ?: Socket().apply {
            connect(InetSocketAddress("127.0.0.1", Adb.port), 3000)
            tcpNoDelay = true
        }
        val c = AdbConnection.create(socket, crypto)
        try {
            if (!c.connect(10, TimeUnit.SECONDS, false)) throw IOException("no answer")
        } catch (e: Exception) {
            runCatching { c.close() }; throw e
        }
        connection = c
        Log.i(TAG, "connected")
        changed()
    }

    private fun drop(c: AdbConnection) {
        if (connection !== c) return
        connection = null
        runCatching { c.close() }
        Log.i(TAG, "disconnected")
        changed()
    }

    fun close() {
        running = false
        thread?.interrupt()
        connection?.let { drop(it) }
    }

    companion object {
        private const val TAG = "Bfr.Adb"

        /** adbd's plain TCP port, as the system property that adbd itself reads gives it. */
        private val port: Int
            get() = runCatching {
                Runtime.getRuntime().exec(arrayOf("getprop", "service.adb.tcp.port"))
                    .inputStream.bufferedReader().readText().trim().toInt()
            }.getOrDefault(5555)
    }
}
