/*
 * Provides a server-side SSLContext built from a certificate chain and private key that are
 * downloaded over HTTPS from two fixed URLs and cached as PEM files in the app's files directory.
 * context() first tries the cached files through build(). If they build and have more than the
 * renewal margin left, they are used as they are. Otherwise both files are downloaded with
 * fetch(), built, and only then written over the cache, with a fallback to the cached pair if the
 * download fails. readKey turns PKCS#1 RSA keys into PKCS#8 through wrapPkcs1 and tlv.
 */
package app.valrovio

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.io.readText
import kotlin.io.writeText

/**
 * TLS context from a certificate and key downloaded from local-ip.sh and
 * cached in the app's files directory.
 */
class Tls(context: Context) {
    /**
     * Read on every context() call and overwritten only after a downloaded pair has built without
     * error; the same holds for the key file.
     */
    private val certFile = File(context.filesDir, "tls-cert.pem")
    private val keyFile = File(context.filesDir, "tls-key.pem")

    /** Hex serial of the certificate in use. */
    @Volatile var serial: String = ""
        /**
         * Set only by context(), just before it returns a context, as the leaf serial in lowercase
         * hex (serial 255 becomes "ff"); it stays empty until the first success.
         */
        private set

    /**
     * Before API 26: a socket factory trusting the system CA store plus one
     * extra root, used for the downloads. null from API 26 or on failure.
     */
    private val olderTrust: SSLSocketFactory? by lazy {
        // Being lazy, the key store is assembled at most once, on the first fetch; any exception
        // is logged and yields null, so fetch then keeps the connection's default socket factory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) null else runCatching {
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            ks.load(null, null)
            // Every system-trusted certificate is copied into the new store, so the extra root is
            // added to the platform roots rather than replacing them.
            KeyStore.getInstance("AndroidCAStore").let { android ->
                android.load(null, null)
                android.aliases().asSequence().forEach { a ->
                    android.getCertificate(a)?.let { ks.setCertificateEntry(a, it) }
                }
            }
            ks.setCertificateEntry("isrg-root-x1", CertificateFactory.getInstance("X.509")
                .generateCertificate(
                    extraRoot.trim().byteInputStream()))
            // Only trust managers are installed, because this factory serves outgoing downloads
            // where the app presents no client certificate.
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
                init(ks)
                val ctx = SSLContext.getInstance("TLS")
                ctx.init(null, trustManagers, null)
                ctx.socketFactory
            }
        }.onFailure { Log.w(TAG, "extra root: ${it.message}") }.getOrNull()
    }

    /**
     * Throws on an empty chain, an expired or not-yet-valid leaf, or an unreadable key; context()
     * catches every such failure with runCatching.
     */
    private fun build(certPem: String, keyPem: String): Pair<SSLContext, X509Certificate> {
        val cf = CertificateFactory.getInstance("X.509")
        val chain = cf.generateCertificates(
            certPem.byteInputStream()).map { it as X509Certificate }
        check(chain.isNotEmpty()) { "no certificate" }
        val leaf = chain.first()
        leaf.checkValidity()
        // The key algorithm comes from the leaf's public key, so the key must match the first
        // certificate in the PEM.
        val key = readKey(keyPem, leaf.publicKey.algorithm)
        // The same empty password must be used for setKeyEntry and kmf.init, or the key manager
        // cannot recover the key.
        val pass = CharArray(0)
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setKeyEntry("", key, pass, chain.toTypedArray())
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, pass)
        // Only key managers are set, so this context presents the certificate and does no client
        // checking; the leaf is returned so callers can read its dates and serial.
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) } to leaf
    }

    /**
     * SSLContext of a valid certificate, renewing it shortly before expiry.
     * null if no usable certificate is available.
     */
    fun context(): SSLContext? {
        var cached: Pair<SSLContext, X509Certificate>? = null
        // A missing or unreadable file throws inside runCatching, so a first run goes straight to
        // the download. For example, a leaf with 15 days left is returned at once, while one with
        // 5 days left is kept in cached during the renewal attempt.
        runCatching { build(certFile.readText(), keyFile.readText()) }.getOrNull()?.let { c ->
            if (c.second.notAfter.time - System.currentTimeMillis() > RENEW_BEFORE_MS) {
                serial = c.second.serialNumber.toString(16)
                return c.first
            }
            cached = c
        }
        // Both files are fetched and built before anything is written, so a failed fetch or a pair
        // that does not build never replaces the working cache.
        var pair = runCatching {
            val cert = fetch(CERT_URL)
            val key = fetch(KEY_URL)
            build(cert, key).also {
                // store only once the downloaded pair has been built
                certFile.writeText(cert)
                keyFile.writeText(key)
            }
        }.onFailure { Log.w(TAG, "certificate download failed: ${it.message}") }.getOrNull()
        // The cached pair passed checkValidity when it was built, and its expiry is checked again
        // here before it is used as a fallback.
        if (pair == null) cached?.let {
            // fall back to the cached certificate while it has not expired
            if (it.second.notAfter.time <= System.currentTimeMillis()) pair = null
            else pair = it
        }
        if (pair == null) return null
        serial = pair!!.second.serialNumber.toString(16)
        return pair!!.first
    }

    /**
     * Performs a GET with 10-second connect and read timeouts, treats any status other than 200 as
     * an error, and disconnects in finally whether reading succeeds or throws.
     */
    private fun fetch(url: String): String =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // The custom factory is used only for HTTPS connections and only when olderTrust is
            // non-null, that is, below API 26.
            olderTrust?.let { (this as? HttpsURLConnection)?.sslSocketFactory = it }
            connectTimeout = 10_000
            readTimeout = 10_000
        }.let { c ->
            try {
                check(c.responseCode == 200) { "HTTP ${c.responseCode}" }
                c.inputStream.bufferedReader().readText()
            } finally {
                c.disconnect()
            }
        }

    /** A PKCS#1 RSA key is wrapped into PKCS#8, which KeyFactory reads. */
    private fun readKey(pem: String, leafAlg: String): PrivateKey {
        val rsa = "RSA PRIVATE KEY" in pem
        // Header and footer lines starting with dashes are dropped, and the remaining Base64 lines
        // are joined before decoding.
        val der = Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString(""), Base64.DEFAULT)
        val pkcs8 = if (rsa) wrapPkcs1(der) else der
        // A key that is already PKCS#8 takes the leaf's algorithm, for example "EC" for an EC
        // leaf.
        val alg = if (rsa) "RSA" else leafAlg
        return KeyFactory.getInstance(alg).generatePrivate(PKCS8EncodedKeySpec(pkcs8))
    }

    /** DER tag-length-value encoding of one element. */
    private fun tlv(tag: Int, body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        when {
            // Lengths under 128 use a single byte. A 200-byte body gives 0x81 0xC8, and a 300-byte
            // body gives 0x82 0x01 0x2C.
            body.size < 128 -> out.write(body.size)
            body.size < 256 -> { out.write(0x81); out.write(body.size) }
            body.size < 65536 -> { out.write(0x82); out.write(body.size shr 8); out.write(body.size and 0xff) }
            else -> { out.write(0x83); out.write(body.size shr 16); out.write(body.size shr 8 and 0xff); out.write(body.size and 0xff) }
        }
        out.write(body)
        return out.toByteArray()
    }

    /**
     * Builds a PKCS#8 structure: a SEQUENCE holding INTEGER version 0, the fixed
     * algorithm-identifier bytes, and an OCTET STRING that wraps the PKCS#1 key bytes.
     */
    private fun wrapPkcs1(pk: ByteArray): ByteArray =
        tlv(0x30, byteArrayOf(2, 1, 0) + byteArrayOf(0x30, 0x0d, 0x06, 0x09, 0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 1, 1, 1, 0x05, 0) + tlv(4, pk))

    companion object {
        private const val TAG = "Bfr.Tls"

        private const val CERT_URL = "https://local-ip.sh/server.pem"
        private const val KEY_URL = "https://local-ip.sh/server.key"
        // Ten days, which is 864,000,000 ms; a cached certificate with less time than this left
        // triggers a download.
        private const val RENEW_BEFORE_MS = 10L * 24 * 3600 * 1000

        /** Host name derived from an IP: dots become dashes, then the domain suffix. */
        fun hostFor(ip: String): String =
            ip.replace('.', '-') + DOMAIN

        const val DOMAIN = ".local-ip.sh"

    }
}

/**
 * PEM text of the extra root used only by olderTrust; it is trimmed before parsing because the raw
 * string begins and ends with a newline.
 */
private const val extraRoot = """
-----BEGIN CERTIFICATE-----
MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw
TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh
cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4
WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu
ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY
MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc
h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+
0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U
A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW
T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH
B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC
B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv
KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn
OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn
jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw
qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI
rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV
HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq
hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL
ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ
3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK
NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5
ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur
TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC
jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc
oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq
4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA
mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d
emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=
-----END CERTIFICATE-----
"""
