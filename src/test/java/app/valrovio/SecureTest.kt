/*
 * Checks HTTPS served from a certificate that Host.cacheCertificate writes before the service
 * starts, and peer discovery over NSD. The shadow NsdManager's listeners are called by hand, as
 * the platform would call them. The init block waits up to 15 s for secureUrl. waitFor does not
 * fail on timeout, so a missing URL shows up as a failed assertion later.
 */
package app.valrovio

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host

/** HTTPS from a certificate cached in files/, and the peers announced once it serves and again after a restart. */
@RunWith(RobolectricTestRunner::class)
class SecureTest {
    private val tv = Tv(withAdbd = false) { Host.cacheCertificate(it) }
    private val phone = Phone()

    init {
        waitFor(15000) { tv.service.secureUrl != null }
    }

    @After fun stop() = tv.close()

    @Test fun theCachedCertificateServesHttps() {
        // /api/info is fetched over plain HTTP without pairing, and its secure address must end in
        // the TLS domain and secure port.
        assertTrue(JSONObject(String(phone.get("/api/info").body())).getString("secure").endsWith("${Tls.DOMAIN}:${RemoteService.SECURE_PORT}"))
        // The trust store holds only Host.signing's certificate, so the handshake below succeeds
        // only if the server presents a certificate that chains to it.
        val trust = TrustManagerFactory.getInstance("PKIX").apply {
            init(KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("tv", Host.signing.certificate) })
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        (tls.socketFactory.createSocket("127.0.0.1", RemoteService.SECURE_PORT) as SSLSocket).use { s ->
            s.outputStream.write("GET /api/info HTTP/1.0\r\n\r\n".toByteArray())
            assertTrue(s.inputStream.bufferedReader().readText().contains("\"name\""))
        }
    }

    /**
     * Initialised after tv and the init block, in declaration order, so the service already
     * exists.
     */
    private val nsd = shadowOf(tv.service.getSystemService(NsdManager::class.java))
    private fun info(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = "_bfremote._tcp" }

    @Test fun anotherTvIsListedAndThisOneLeftOut() {
        val own = tv.service.hub.name
        // Reports this TV's own registration as done, as NsdManager would after registerService.
        nsd.getRegistrationListener(info(own))!!.onServiceRegistered(info(own))
        val discovery = nsd.getDiscoveryListeners("_bfremote._tcp")!!.single()
        discovery.onServiceFound(info(own))
        discovery.onServiceFound(info("Kitchen"))
        // single() also proves that exactly one resolve request was made for Kitchen.
        nsd.getResolveListeners(info("Kitchen"))!!.single()
            .onServiceResolved(info("Kitchen").apply { host = InetAddress.getByName("192.168.1.20"); port = 8781 })
        phone.pair()
        val peers = JSONArray(String(phone.get("/api/peers").body()))
        // This TV was found as well, yet only Kitchen is listed.
        assertEquals(1, peers.length())
        assertEquals("Kitchen", peers.getJSONObject(0).getString("name"))
        // The URL is built from the resolved address with dots turned to dashes, the TLS domain,
        // and the resolved port.
        assertEquals("https://192-168-1-20${Tls.DOMAIN}:8781", peers.getJSONObject(0).getString("url"))
    }

    @Test fun aRestartAnnouncesThisTvAgain() {
        tv.service.peers.run { stop(); start(tv.service.hub.name, RemoteService.SECURE_PORT) }
        assertNotNull(nsd.getRegistrationListener(info(tv.service.hub.name)))
    }
}
