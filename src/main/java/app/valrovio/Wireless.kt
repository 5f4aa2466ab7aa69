/*
 * Finds adbd's pairing and connect ports by running mDNS discovery for both service types and
 * resolving each found service, one at a time, on a single-thread executor. Only ports announced
 * from an address of this device are kept. pair() uses the pairing port for a TLS 1.3 handshake
 * with a hand-built self-signed certificate, then a SPAKE2 exchange and an AES-GCM swap of peer
 * info, and stores success in shared preferences. socket() uses the connect port: it sends a plain
 * CNXN, trades STLS messages, switches to TLS and drops the caller's first adb message. start()
 * must run before either port is known.
 */
package app.valrovio

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509KeyManager
import javax.net.ssl.X509TrustManager
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.tls.CertificateEntry
import org.bouncycastle.tls.CertificateRequest
import org.bouncycastle.tls.DefaultTlsClient
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.SignatureAndHashAlgorithm
import org.bouncycastle.tls.TlsAuthentication
import org.bouncycastle.tls.TlsCredentials
import org.bouncycastle.tls.TlsServerCertificate
import org.bouncycastle.tls.crypto.TlsCryptoParameters
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

/**
 * Wireless debugging on this device: finds adbd's pairing and connect ports
 * over mDNS, pairs with a six-digit code and opens TLS connections to adbd.
 */
class Wireless(
    private val context: Context,
    private val keyFile: File,
    private val pubFile: File,
    private val publicKeyPayload: () -> ByteArray,
) {
    /**
     * `first` is true from UPSIDE_DOWN_CAKE on and `possible` from R on; below R, start() does
     * nothing and mayTurnOn is false.
     */
    companion object {
        private const val TAG = "Bfr.Wireless"
        private const val PAIRING = "_adb-tls-pairing._tcp"
        private const val CONNECT = "_adb-tls-connect._tcp"
        val first: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        val possible: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    /**
     * Set from NSD callbacks and the resolving executor and read by pair(), hence volatile; zero
     * means no pairing service is currently known.
     */
    @Volatile var pairPort = 0
        private set
    /** Where adbd answers TLS connections. */
    @Volatile var connectPort = 0
        private set
    /**
     * Holds the paired flag so it survives restarts.
     */
    private val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)
    /**
     * Set to true only by pair() after a full exchange and never cleared here; apply() writes
     * asynchronously.
     */
    var paired: Boolean
        get() = prefs.getBoolean("wireless_paired", false)
        private set(v) { prefs.edit().putBoolean("wireless_paired", v).apply() }
    /** Whether wireless debugging is switched on. */
    val enabled: Boolean get() = try {
        // Any exception while reading the setting counts as off.
        android.provider.Settings.Global.getInt(
            context.contentResolver, "adb_wifi_enabled", 0) == 1
    } catch (_: Throwable) { false }
    /**
     * Starts true so keepOn() is not blocked before watchWifi() has taken its first reading.
     */
    @Volatile var hasWifi = true
        private set
    /**
     * Non-null only after registration succeeded, which stops a second registration.
     */
    private var wifiCallback: android.net.ConnectivityManager.NetworkCallback? = null
    /**
     * Time in milliseconds of keepOn()'s last attempt; zero lets the first attempt through.
     */
    private var triedAt = 0L

    private val nsd: NsdManager by lazy {
        context.getSystemService(Context.NSD_SERVICE) as NsdManager
    }
    /**
     * One listener per service type that registered; non-empty means discovery is running. Guarded
     * by the synchronized start() and stop().
     */
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    /**
     * A single thread keeps resolves in order, since resolve() blocks for up to five seconds each.
     */
    private val resolving = Executors.newSingleThreadExecutor()

    @Synchronized
    fun start() {
        // Repeated calls return early while any listener is registered; if both registrations
        // threw, the list stays empty and a later start() tries again.
        if (listeners.isNotEmpty() || !possible) return
        watchWifi()
        for (type in listOf(PAIRING, CONNECT)) {
            val l = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Log.w(TAG, "discovery $serviceType failed $errorCode")
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                // Each listener captures its own `type`, so a resolved service fills the matching
                // port.
                override fun onServiceFound(info: NsdServiceInfo) { resolving.execute { resolve(info, type) } }
                override fun onServiceLost(info: NsdServiceInfo) {
                    // Clearing runs on the executor so it lands after any resolve already queued
                    // for this service; connectPort is kept.
                    resolving.execute { if (type == PAIRING) pairPort = 0 }
                }
            }
            try {
                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l)
                // Added only when discoverServices did not throw, so stop() only stops listeners
                // that were registered.
                listeners += l
            } catch (e: Throwable) { Log.w(TAG, "discover: ${e.message}") }
        }
    }

    @Synchronized
    fun stop() {
        // Each stop is wrapped on its own so one failure does not skip the rest; clearing lets
        // start() run again.
        listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        listeners.clear()
    }

    private fun resolve(info: NsdServiceInfo, type: String) {
        // Wait for each resolve to finish, so only one runs at a time.
        val done = CountDownLatch(1)
        try {
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    done.countDown()
                }
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    val host = serviceInfo.host
                    // Services announced by other hosts on the network are ignored.
                    if (host != null && isOurs(host)) {
                        if (type == PAIRING) pairPort = serviceInfo.port else connectPort = serviceInfo.port
                    }
                    done.countDown()
                }
            })
        } catch (_: Throwable) {
            done.countDown()
        }
        // If neither callback arrives, the executor moves on after five seconds; a late callback
        // can still set the port.
        done.await(5, TimeUnit.SECONDS)
    }

    /** Is this address one of this device's own? */
    private fun isOurs(h: InetAddress): Boolean {
        // Compares against every address of every interface; any exception reads as not ours.
        if (h.isLoopbackAddress) return true
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .any { Collections.list(it.inetAddresses).contains(h) }
        } catch (_: Throwable) { false }
    }

    /** Watch the wifi once so the keepalive doesn't have to guess. */
    private fun watchWifi() {
        // Registers at most once per instance.
        if (wifiCallback != null) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as android.net.ConnectivityManager
        val cb = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) { hasWifi = true }
            override fun onUnavailable() { hasWifi = false }
            override fun onLost(network: android.net.Network) {
                // Another wifi network may still be up, so hasWifi is recomputed from all networks
                // rather than set to false.
                hasWifi = cm.allNetworks.any {
                    cm.getNetworkCapabilities(it)?.hasTransport(
                        android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
                }
            }
        }
        // The callback stays registered for the life of the process.
        hasWifi = cm.allNetworks.any {
            // Initial reading, taken before the callback exists, so keepOn() has a value straight
            // away.
            cm.getNetworkCapabilities(it)?.hasTransport(
                android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        try {
            // On failure wifiCallback stays null, so a later start() retries the registration.
            cm.requestNetwork(android.net.NetworkRequest.Builder()
                .addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI).build(), cb)
            wifiCallback = cb
        } catch (e: Throwable) { Log.w(TAG, "wifi request: ${e.message}") }
    }

    /** Turning it on needs WRITE_SECURE_SETTINGS granted to this app. */
    val mayTurnOn: Boolean get() = possible &&
        context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Turns wireless debugging back on when it went off while paired,
     *  at most once every ten seconds. */
    fun keepOn() {
        // Acts only when paired, currently off, on wifi and holding the permission; any one
        // failing returns without touching triedAt.
        if (!paired || enabled || !hasWifi || !mayTurnOn) return
        // With triedAt at 1000 ms, a call at 9000 returns (8000 < 10000) and one at 11000
        // proceeds. triedAt is updated before the write, so a failed write also waits ten seconds.
        if (System.currentTimeMillis() - triedAt < 10_000) return
        triedAt = System.currentTimeMillis()
        try {
            android.provider.Settings.Global.putInt(
                context.contentResolver, "adb_wifi_enabled", 1)
        } catch (e: Throwable) { Log.w(TAG, "can't turn it on: ${e.message}") }
    }

    // A self-signed certificate, written out by hand in DER.
    private fun tlv(tag: Int, body: ByteArray): ByteArray {
        // DER length: one byte under 128, a 0x81 prefix and one byte under 256, otherwise 0x82 and
        // two bytes; a 300-byte body gets 82 01 2C.
        val len = when {
            body.size < 128 -> byteArrayOf(body.size.toByte())
            body.size < 256 -> byteArrayOf(0x81.toByte(), body.size.toByte())
            else -> byteArrayOf(0x82.toByte(), (body.size shr 8).toByte(), body.size.toByte())
        }
        return byteArrayOf(tag.toByte()) + len + body
    }
    /**
     * Concatenates the parts and wraps them in tag 0x30.
     */
    private fun seq(vararg parts: ByteArray): ByteArray =
        tlv(0x30, parts.fold(byteArrayOf()) { a, b -> a + b })
    /**
     * PKCS#8 bytes read from keyFile on first use; a missing or malformed file throws there.
     */
    private val privateKey by lazy {
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
    }
    /**
     * X.509-encoded public key from pubFile; its encoding goes into the certificate unchanged.
     */
    private val publicKey by lazy {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(pubFile.readBytes()))
    }
    /**
     * Built once. The same algorithm identifier appears inside the signed part and after it, and
     * the signature is over the signed part made with privateKey.
     */
    private val certificate by lazy {
        val algorithm = seq(tlv(0x06, byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 1, 1, 0x0b)), byteArrayOf(0x05, 0))
        val subject = seq(tlv(0x31, seq(tlv(0x06, byteArrayOf(0x55, 0x04, 0x03)), tlv(0x0c, "adb".toByteArray()))))
        val validity = seq(tlv(0x17, "200101000000Z".toByteArray()), tlv(0x17, "491231235959Z".toByteArray()))
        // the issuer doubles as the subject
        val tbs = seq(tlv(0xA0, tlv(0x02, byteArrayOf(2))), tlv(0x02, byteArrayOf(1)),
            algorithm, subject, validity, subject, publicKey.encoded)
        val sig = Signature.getInstance("SHA256withRSA").apply { initSign(privateKey); update(tbs) }.sign()
        // The leading zero byte is the bit string's unused-bit count.
        seq(tbs, algorithm, tlv(0x03, byteArrayOf(0) + sig))
    }

    // AES-GCM with a counter nonce for each direction.
    private class Gcm(key: ByteArray) {
        /**
         * Separate counters per direction; each seal or open consumes one nonce, and open does so
         * even when it fails.
         */
        private var sent = 0L; private var got = 0L
        private val k = SecretKeySpec(key, "AES")
        /**
         * The counter goes little-endian into the first eight of twelve bytes, with the rest zero:
         * the first seal uses counter 0, the second 1.
         */
        private fun nonce(n: Long) = ByteArray(12).also {
            java.nio.ByteBuffer.wrap(it).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(n)
        }
        fun seal(data: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding")
                .apply { init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(128, nonce(sent++))) }
                .doFinal(data)
        /**
         * Authentication failure returns null instead of throwing.
         */
        fun open(data: ByteArray): ByteArray? = runCatching {
            Cipher.getInstance("AES/GCM/NoPadding")
                .apply { init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, nonce(got++))) }
                .doFinal(data)
        }.getOrNull()
    }

    /** Pairs with the announced pairing port using the six-digit code.
     *  Returns null when it worked, else a message for the user. */
    fun pair(code: String): String? {
        // "123 456" becomes "123456" and passes; "12-34-5" leaves five digits and is rejected.
        val digits = code.filter(Char::isDigit)
        if (digits.length != 6) return "The code has six digits."
        val port = pairPort
        if (port <= 0) return "On the TV, choose “Pair device with pairing code” first."
        // Decoded as UTF-8, trailing NULs stripped and cut at the first space; only that part is
        // sent as our peer info.
        val pubkey = publicKeyPayload()
            .toString(Charsets.UTF_8).trimEnd('\u0000').substringBefore(' ').toByteArray()
        return try {
            // use() closes the socket on every exit, including the early returns below.
            java.net.Socket().use { sock ->
                sock.connect(InetSocketAddress("", port), 3000)
                // A silent peer raises a timeout after 15 seconds, which the catch below turns
                // into the code message.
                sock.soTimeout = 15000
                val tls = BcTlsCrypto(SecureRandom())
                var exported: ByteArray? = null
                val client = object : DefaultTlsClient(tls) {
                    override fun getSupportedVersions(): Array<ProtocolVersion> = ProtocolVersion.TLSv13.only()
                    override fun getAuthentication(): TlsAuthentication = object : TlsAuthentication {
                        override fun notifyServerCertificate(serverCertificate: TlsServerCertificate) {}
                        // Answers the certificate request with the same key and certificate
                        // socket() uses, echoing the request context and signing with RSA-PSS
                        // SHA-256.
                        override fun getClientCredentials(certificateRequest: CertificateRequest): TlsCredentials =
                            BcDefaultTlsCredentialedSigner(
                                TlsCryptoParameters(context), tls,
                                PrivateKeyFactory.createKey(this@Wireless.privateKey.encoded),
                                org.bouncycastle.tls.Certificate(certificateRequest.certificateRequestContext,
                                    arrayOf(CertificateEntry(tls.createCertificate(this@Wireless.certificate), null))),
                                SignatureAndHashAlgorithm.rsa_pss_rsae_sha256)
                    }
                    override fun notifyHandshakeComplete() {
                        super.notifyHandshakeComplete()
                        // 64 bytes of keying material under this label, only available once the
                        // handshake is done.
                        exported = context.exportKeyingMaterial("adb-label\u0000", null, 64)
                    }
                }
                val proto = org.bouncycastle.tls.TlsClientProtocol(sock.getInputStream(), sock.getOutputStream())
                // Blocks until the handshake completes, so exported is set before the check below.
                proto.connect(client)
                val tin = DataInputStream(proto.inputStream)
                val tout = proto.outputStream
                // A missing value throws, which the catch reports as the code message.
                val keyMat = checkNotNull(exported) { "no exported key" }

                // SPAKE2 with the code plus the key exported from the TLS
                // session as its password.
                val spake = Spake2(true,
                    "adb pair client\u0000".toByteArray(), "adb pair server\u0000".toByteArray(),
                    digits.toByteArray() + keyMat)
                // Type 0 carries the SPAKE2 messages both ways; read() rejects any other type.
                packet(tout, 0, spake.getMessage())
                val theirs = read(tin, 0)
                // A null result means the exchange did not agree, taken as a wrong code.
                val key = spake.finish(theirs)
                    ?: return "That code didn’t work. Check it and try again."

                // A 16-byte AES key derived from the SPAKE2 result.
                val gcm = Gcm(hkdf(key,
                    "adb pairing_auth aes-128-gcm key".toByteArray(), 16))
                // our peer info: a type byte, then the public key
                val info = ByteArray(8192)
                info[0] = 0
                pubkey.copyInto(info, 1, 0, minOf(pubkey.size, info.size - 1))
                packet(tout, 1, gcm.seal(info))

                // Their peer info has to arrive and decrypt, or the code was wrong.
                if (gcm.open(runCatching { read(tin, 1) }.getOrNull() ?: return "That code didn’t work. Check it and try again.") == null)
                    return "That code didn’t work. Check it and try again."

                // paired is set only after the peer info decrypted.
                runCatching { proto.close() }
                paired = true
                Log.i(TAG, "paired")
                null
            }
        } catch (e: Exception) {
            // Every exception, timeouts included, is reported to the user as a wrong code.
            Log.w(TAG, "pair: ${e.javaClass.simpleName}: ${e.message}")
            "That code didn’t work. Check it and try again."
        }
    }

    /**
     * Header is version byte 1, type byte and a big-endian 4-byte length; a 32-byte body goes out
     * as 38 bytes in one write.
     */
    private fun packet(out: java.io.OutputStream, type: Int, body: ByteArray) {
        out.write(java.nio.ByteBuffer.allocate(6 + body.size)
            .order(java.nio.ByteOrder.BIG_ENDIAN)
            .put(1).put(type.toByte()).putInt(body.size).put(body).array())
        out.flush()
    }
    private fun read(inp: DataInputStream, type: Int): ByteArray {
        val v = inp.readUnsignedByte(); val t = inp.readUnsignedByte()
        val n = inp.readInt()
        // Wrong version, unexpected type, or a length of 0 or over 16384 throw before anything is
        // allocated.
        require(v == 1 && t == type && n in 1..(1 shl 14)) { "bad packet $v $t $n" }
        return ByteArray(n).also { inp.readFully(it) }
    }
    /**
     * Extract with HMAC-SHA256, then one expand block HMAC(prk, info || 0x01), so size is at most
     * 32; pair() asks for 16.
     */
    private fun hkdf(secret: ByteArray, info: ByteArray, size: Int): ByteArray {
        // HKDF-SHA256 with an all-zero salt and a single output block
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(secret)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info); mac.update(1)
        return mac.doFinal().copyOf(size)
    }

    /**
     * Opens a connection to adbd's TLS port: a plain CNXN, the STLS
     * exchange, then TLS with our certificate. Returns null while no
     * port is known.
     */
    fun socket(): java.net.Socket? {
        // Read once so a concurrent loss cannot change it mid-connect.
        val port = connectPort
        if (port <= 0) return null
        publicKeyPayload()
        val plain = java.net.Socket().apply {
            connect(InetSocketAddress("", port), 3000)
            // The ten-second timeout covers the exchanges and handshake; it is cleared after the
            // handshake.
            tcpNoDelay = true; soTimeout = 10000
        }
        // plain CNXN first; adbd answers with STLS
        val o = plain.getOutputStream(); val i = DataInputStream(plain.getInputStream())
        o.write(com.tananaev.adblib.AdbProtocol.generateConnect()); o.flush()
        // Command sits at offset 0 and payload length at 12, both little-endian; the payload is
        // skipped unread.
        val head = ByteArray(24).also { i.readFully(it) }
        val bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = bb.getInt(0); val banner = bb.getInt(12)
        if (banner > 0) i.skipBytes(banner)
        // Anything but STLS throws, leaving the plain socket open for the caller's catch.
        require(cmd == 0x534c5453) { "expected STLS, got %08x".format(cmd) } // STLS

        // answer with STLS of our own, then switch to TLS
        o.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x534c5453).putInt(0x01000000)
            .putInt(0).putInt(0).putInt(0).putInt(0x534c5453.inv()).array())
        o.flush()

        // The DER certificate is parsed again on each call.
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(
            ByteArrayInputStream(certificate)) as X509Certificate
        // Every alias lookup answers "key" with this one chain and key, so any client-certificate
        // request gets our certificate.
        val km = object : X509KeyManager {
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String> = arrayOf("key")
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: java.net.Socket?): String = "key"
            override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
            override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: java.net.Socket?): String? = null
            override fun getCertificateChain(alias: String?): Array<X509Certificate> = arrayOf(cert)
            override fun getPrivateKey(alias: String?): PrivateKey = this@Wireless.privateKey
        }
        // adbd's own certificate is not known in advance, so it is taken as it comes
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ssl = SSLContext.getInstance("TLSv1.3").apply {
            init(arrayOf(km), arrayOf(tm), SecureRandom())
        }.socketFactory.createSocket(plain, "", port, true) as SSLSocket
        ssl.enabledProtocols = arrayOf("TLSv1.3")
        ssl.startHandshake()
        // After the handshake, reads may block with no limit.
        ssl.soTimeout = 0
        return Upgraded(ssl)
    }

    /** A socket that speaks TLS underneath code that expects a plain one. */
    private class Upgraded(private val tls: SSLSocket)
        : java.net.Socket() {
        // Swallows the first adb message written (its 24-byte header and its
        // payload); everything after it goes out over TLS.
        private val out = object : java.io.OutputStream() {
            // -1 while the first header is still being collected, afterwards the payload bytes
            // still to drop.
            private var skip = -1
            private val head = ByteArrayOutputStream()
            private val o = tls.outputStream
            // Single-byte writes go through the array path so the skip count stays correct.
            override fun write(b: Int) { write(byteArrayOf(b.toByte()), 0, 1) }
            override fun write(b: ByteArray, off: Int, len: Int) {
                var off = off; var len = len
                if (skip == -1) {
                    // Handles a header split across writes: with 10 bytes, then 14, the second
                    // completes it. A single 44-byte write of a header with length 20 drops all 44
                    // and sends nothing.
                    val take = minOf(len, 24 - head.size())
                    head.write(b, off, take); off += take; len -= take
                    if (head.size() < 24) return
                    skip = ByteBuffer.wrap(head.toByteArray())
                        .order(ByteOrder.LITTLE_ENDIAN).getInt(12)
                }
                if (skip > 0) {
                    val take = minOf(len, skip); skip -= take; off += take; len -= take
                }
                // Only bytes past the first message reach TLS.
                if (len > 0) o.write(b, off, len)
            }
            override fun flush() { o.flush() }
        }
        override fun getInputStream() = tls.inputStream
        /**
         * Ignored; the option was already set on the plain socket.
         */
        override fun setTcpNoDelay(on: Boolean) {}
        override fun getOutputStream(): java.io.OutputStream = out
        /**
         * Close errors are swallowed; this also closes the plain socket beneath.
         */
        override fun close() { runCatching { tls.close() } }
        override fun isClosed() = tls.isClosed
    }
}
