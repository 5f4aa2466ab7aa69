/*
 * Announces this device's secure port over DNS-SD and browses the same service type, turning each
 * other announcement into an https base URL kept in found under its service name. start registers
 * only when the port differs from the last one and starts discovery once; stop withdraws both and
 * forgets the port, so the next start registers again.
 * Discovery callbacks push found services onto a queue, and next drains it one resolve at a time,
 * guarded by an AtomicBoolean and re-entered when each resolve ends. The name the system actually
 * registered is remembered so this device is skipped, and changed fires after each resolved entry
 * and each lost one.
 */
package app.valrovio

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * mDNS discovery + self-announce: registers this remote's secure port and collects
 * the secure base URLs of other remotes announcing the same service type.
 */
class Peers(context: Context, private val changed: () -> Unit) {
    /**
     * Null when the system service is unavailable; every method then returns without doing
     * anything.
     */
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
    val found = ConcurrentHashMap<String, String>()           // name -> secure base URL

    private var registration: NsdManager.RegistrationListener? = null
    private var discovering = false
    private var port = 0
    /**
     * Written by the registration callback and read on discovery and resolve threads; until
     * registration succeeds it matches no real service name.
     */
    @Volatile private var ownName = ""

    @Synchronized
    fun start(name: String, securePort: Int) {                // idempotent
        val manager = nsd ?: return
        // port starts at 0, so the first call registers; a repeat call with the same port, e.g.
        // start("x", 8443) twice, registers once, and a new name alone does not re-register. stop
        // sets port back to 0, so the first call after it registers again.
        if (securePort != port) {
            // The previous announcement is withdrawn first, with failures ignored, and a fresh
            // listener is built for the new one.
            registration?.let { runCatching { manager.unregisterService(it) } }
            port = securePort
            val service = NsdServiceInfo().apply {
                serviceName = name; serviceType = TYPE; setPort(securePort)
            }
            val listener = object : NsdManager.RegistrationListener {
                // The system may rename the service on a conflict, so the real name comes from
                // this callback and any peer entry under it is dropped.
                override fun onServiceRegistered(i: NsdServiceInfo) { ownName = i.serviceName; found.remove(ownName) }
                override fun onRegistrationFailed(i: NsdServiceInfo, code: Int) { Log.w(TAG, "announce failed: $code") }
                override fun onServiceUnregistered(i: NsdServiceInfo) {}
                override fun onUnregistrationFailed(i: NsdServiceInfo, code: Int) {}
            }
            // Kept before registering so stop or a later start can unregister it even if
            // registration is still pending.
            registration = listener
            runCatching { manager.registerService(service, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onFailure { Log.w(TAG, "announce failed: ${it.message}") }
        }
        // Prevents a second discoverServices call with the same listener; the flag is cleared by
        // stop, a start failure or the listener's stop callbacks, letting a later start resume
        // discovery.
        if (!discovering) {
            discovering = true
            runCatching { manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery) }
                .onFailure { discovering = false; Log.w(TAG, "listen failed: ${it.message}") }
        }
    }

    // Found services are resolved one at a time through a queue.
    private val waiting = ConcurrentLinkedQueue<NsdServiceInfo>()
    private val resolving = AtomicBoolean(false)

    /**
     * compareAndSet admits one caller; an empty queue clears the flag, and done clears it and
     * calls next again, so resolves chain until the queue is empty.
     */
    private fun next() {
        val manager = nsd ?: return
        if (!resolving.compareAndSet(false, true)) return
        val info = waiting.poll() ?: run { resolving.set(false); return }
        val done = { resolving.set(false); next() }
        runCatching {
            manager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onServiceResolved(i: NsdServiceInfo) {
                    (i.host as? Inet4Address)?.hostAddress?.let { ip ->
                        if (i.serviceName != ownName) {
                            found[i.serviceName] = "https://${Tls.hostFor(ip)}:${i.port}"
                            changed()
                        }
                    }
                    done()
                }
                // Failures still call done so the queue keeps moving.
                override fun onResolveFailed(i: NsdServiceInfo, code: Int) { done() }
            })
        }.onFailure { done() }
    }

    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(t: String) {}
        override fun onServiceFound(info: NsdServiceInfo) { if (info.serviceName != ownName) { waiting.add(info); next() } }
        // changed fires only when an entry was actually removed.
        override fun onServiceLost(info: NsdServiceInfo) { if (found.remove(info.serviceName) != null) changed() }
        override fun onDiscoveryStopped(t: String) { discovering = false }
        override fun onStartDiscoveryFailed(t: String, e: Int) { discovering = false }
        override fun onStopDiscoveryFailed(t: String, e: Int) {}
    }

    @Synchronized
    fun stop() {
        val manager = nsd ?: return
        // found is left as is, so peers seen before stop stay listed.
        registration?.let { runCatching { manager.unregisterService(it) } }
        registration = null
        port = 0
        if (discovering) runCatching { manager.stopServiceDiscovery(discovery) }
        discovering = false
    }

    /**
     * TYPE is both announced and browsed, so only instances of this service see each other.
     */
    companion object { private const val TAG = "Bfr.Peers"; private const val TYPE = "_bfremote._tcp" }
}
