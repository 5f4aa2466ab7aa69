/*
 * Keeps a stored HTML page and a pending app package current, using a JSON update list that the
 * server signs. A daemon thread calls check() on a schedule. check() fetches the list and its
 * Base64 signature, checks the signature against this app's own signing certificates, and
 * downloads the page or package only if its SHA-256 matches the list. The page goes to disk, with
 * its version, hash and minApp in shared preferences, so loadPage() can check it again at the next
 * start. A verified package waits in pending until install() runs it, either quietly while
 * asleep() holds or through installNow(), and the worker thread and callers share the volatile
 * fields.
 */
package app.valrovio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import org.json.JSONObject

/**
 * Keeps the app and the page on the phone up to date, from the one
 * update list the server publishes for both.
 *
 * @param asleep whether an update can be put in now without anyone
 * being interrupted.
 *
 * The page is read from the update address, checked against the list
 * and kept on the phone.
 *
 * The package is read the same way and held until it may be installed.
 * Installing goes through the debugging channel when it is connected,
 * and through Android's own installer otherwise.
 *
 * Nothing downloaded is used before it matches the hash in the list, and
 * the list is used only when its signature checks against this app's key.
 */
class Updater(
    private val context: Context,
    private val adb: Adb,
    private val asleep: () -> Boolean,
) {
    /**
     * check() writes page_version, page_sha256 and page_min_app together, and loadPage() reads
     * them back as one set.
     */
    private val prefs = context.getSharedPreferences("bfr", Context.MODE_PRIVATE)
    private val pageFile = File(context.filesDir, "page.html")

    /** Where updates are read from, unless the phone says otherwise. */
    private val base: String by lazy {
        // Reads the system property with the getprop command. Any failure gives an empty string,
        // which falls back to the built-in address. Trailing slashes are trimmed so
        // "$base/update.json" never has a double slash.
        val override = runCatching {
            Runtime.getRuntime()
                .exec(arrayOf("getprop", "debug.bfr.update"))
                .inputStream
                .bufferedReader()
                .readText()
                .trim()
        }.getOrDefault("")
        override.ifEmpty { "https://updates.example/updates" }.trimEnd('/')
    }

    @Volatile private var page: ByteArray? = null
    /**
     * This is the floor. A saved page must be newer than this to load, and a server page must be
     * newer than the current pageVersion to be fetched.
     */
    @Volatile var pageVersion = 6
        private set

    /**
     * The page is loaded before instance is published. Leftover packages with a code of 8 or lower
     * are then removed: update-8.apk is deleted and update-9.apk is kept. Errors while listing are
     * swallowed.
     */
    init {
        loadPage()
        instance = this
        runCatching {
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            dir.listFiles()?.forEach { f ->
                val version = Regex("^update-(\\d+)\\.apk$").find(f.name)
                    ?.groupValues?.get(1)?.toIntOrNull()
                if (version != null && version <= 8) f.delete()
            }
        }
    }

    /**
     * Whether [data] carries a valid signature from this app's signing
     * key.
     */
    private fun signed(data: ByteArray, signature: ByteArray): Boolean = runCatching {
        // Checks SHA256withRSA over data against each signer certificate and returns true if any
        // one verifies. A bad certificate, a non-RSA key or a malformed signature throws, and the
        // exception becomes false.
        val pm = context.packageManager
        val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        } ?: return false
        certs.any { cert ->
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(cert.toByteArray().inputStream())
            Signature.getInstance("SHA256withRSA").run {
                initVerify(certificate.publicKey)
                update(data)
                verify(signature)
            }
        }
    }.getOrDefault(false)

    /** The newest approved page, if one has been fetched. */
    fun page(): ByteArray? = page

    /** A version waiting to be installed, if there is one. */
    @Volatile private var pending: File? = null
    @Volatile private var pendingName = ""
    /**
     * A name shows here only while a package is held and a silent install is not possible, so it
     * is non-null only when someone must act.
     */
    val waiting: String? get() = if (pending != null && !canBeSilent()) pendingName else null

    /** The package most recently handed to the installer. */
    @Volatile var last: File? = null
        private set

    /** Runs whenever [waiting] or [last] changes. */
    @Volatile var changed: (() -> Unit)? = null

    /** Whether an update can be put in without anyone being interrupted. */
    private fun canBeSilent(): Boolean = adb.isConnected() ||
        (!mustAsk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            runCatching {
                // Without the debugging channel, a silent install needs Android S or later,
                // mustAsk still false, and this app recorded as its own installer. A failed lookup
                // counts as not silent.
                context.packageManager.getInstallSourceInfo(context.packageName)
                    .installingPackageName == context.packageName
            }.getOrDefault(false))

    /** Installs the waiting version now. */
    fun installNow() { pending?.let { install(it) } }

    /**
     * Whatever was waiting turned out to need the person's hand, so stop
     * trying to install quietly.
     */
    fun askInstead(file: File?) {
        // Once set, mustAsk is never cleared. The file is held again only if it still exists, and
        // listeners are told so they can read waiting again.
        mustAsk = true
        if (file != null && file.exists()) pending = file
        changed?.invoke()
    }

    /** Read from the update address now and then. */
    fun start() {
        if (base.isEmpty()) return
        // After stop(), a start runs the loop again.
        running = true
        // The loop wakes every 15 s. The first check comes on the 30 s wake, since 15 s is still
        // short of the 20 s mark. After that a check runs on the first wake at least EVERY (six
        // hours) after the last one.
        val thread = Thread({
            var nextCheck = System.currentTimeMillis() + 20_000
            while (running) {
                try {
                    Thread.sleep(15_000)
                    if (System.currentTimeMillis() >= nextCheck) {
                        // nextCheck moves forward before check() runs, so a failing check waits
                        // the full interval instead of retrying every 15 s.
                        nextCheck = System.currentTimeMillis() + EVERY
                        check()
                    }
                    // A version held back is put in the moment no one can see it.
                    pending?.let { if (asleep() && canBeSilent()) install(it) }
                } catch (e: InterruptedException) {
                    // stop() interrupts the sleep, which ends the loop. Any other exception is
                    // logged and the loop goes on.
                    break
                } catch (e: Exception) {
                    Log.w(TAG, "check failed: ${e.message}")
                }
            }
        }, "bfr-updater")
        // As a daemon, the thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
        this.thread = thread
    }

    fun stop() {
        running = false
        thread?.interrupt()
    }

    @Volatile private var running = true
    @Volatile private var mustAsk = false
    private var thread: Thread? = null

    private fun loadPage() {
        val savedVersion = prefs.getInt("page_version", 0)
        val expectedHash = prefs.getString("page_sha256", null)
        val saved = runCatching { if (pageFile.exists()) pageFile.readBytes() else null }.getOrNull()
        // The saved page is dropped if the file is missing, the hash was never stored, the version
        // is not above 6, the bytes no longer hash to the stored value, or the page needs a minApp
        // above 8.
        if (
            saved == null || expectedHash == null ||
            savedVersion <= 6 ||
            sha256(saved) != expectedHash ||
            prefs.getInt("page_min_app", 0) > 8
        ) {
            // A saved page that fails any of these checks is dropped.
            page = null
            pageVersion = 6
            if (saved != null) pageFile.delete()
            return
        }
        page = saved
        pageVersion = savedVersion
    }

    private fun check() {
        // The list may be at most 64 KiB and the signature at most 4 KiB. fetch throws beyond
        // that, which ends check() and is logged by the loop.
        val raw = fetch("$base/update.json", 64 * 1024)
        val signature = Base64.decode(
            String(fetch("$base/update.json.sig", 4 * 1024)).trim(), Base64.DEFAULT,
        )
        // The raw bytes are verified before JSON parsing, so nothing from an unsigned list is
        // parsed or acted on.
        if (!signed(raw, signature)) {
            Log.w(TAG, "update list is not signed by this app's key; ignored")
            return
        }
        val manifest = JSONObject(String(raw))

        manifest.optJSONObject("page")?.let { info ->
            val version = info.getInt("version")
            // A page whose minApp is above 8 is skipped, the same limit loadPage() applies.
            if (version > pageVersion && info.optInt("minApp", 0) <= 8) {
                val data = fetch(resolve(info.getString("url")), 4 * 1024 * 1024)
                if (sha256(data) == info.getString("sha256")) {
                    // Writing to a temp file and then renaming keeps pageFile from holding partial
                    // data. return@let leaves only the page block, so the app block still runs.
                    val temp = File(context.filesDir, "page.tmp")
                    temp.writeBytes(data)
                    if (!temp.renameTo(pageFile)) {
                        temp.delete()
                        return@let
                    }
                    // Preferences are written only after the rename succeeds, so the stored
                    // version and hash describe the file on disk.
                    prefs.edit()
                        .putInt("page_version", version)
                        .putString("page_sha256", info.getString("sha256"))
                        .putInt("page_min_app", info.optInt("minApp", 0))
                        .apply()
                    page = data
                    pageVersion = version
                    Log.i(TAG, "phone page is now version $version")
                } else {
                    Log.w(TAG, "page does not match its hash; ignored")
                }
            }
        }

        manifest.optJSONObject("app")?.let { info ->
            val version = info.getInt("code")
            // Because let is inline, this return leaves check() entirely. It skips codes of 8 or
            // lower and skips while a package is already pending.
            if (version <= 8 || pending != null) return
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            val file = File(dir, "update-$version.apk")
            val expected = info.getString("sha256")
            // An existing file whose hash matches is reused without downloading, for example after
            // a restart.
            if (!file.exists() || sha256(file) != expected) {
                download(resolve(info.getString("url")), file, 60L * 1024 * 1024)
                if (sha256(file) != expected) {
                    file.delete()
                    Log.w(TAG, "package does not match its hash; ignored")
                    return
                }
            }
            pendingName = info.optString("name", version.toString())
            pending = file
            Log.i(TAG, "version $version is ready")
            changed?.invoke()
        }
    }

    /** A relative address is taken relative to where the list came from. */
    private fun resolve(url: String): String =
        if (url.startsWith("http")) url else "$base/$url"

    private fun install(file: File) {
        // pending is cleared, last is set and listeners are told before the install starts, so
        // waiting becomes null even if the install fails.
        pending = null
        last = file
        changed?.invoke()
        if (adb.isConnected()) {
            // The file is streamed into pm install with its size, and -r replaces the installed
            // app. MainActivity is then started with the quiet extra. nohup in the background lets
            // the shell carry on after the app is replaced.
            val script = "cat '${file.absolutePath}' | pm install -r -S ${file.length()} && am start -n " +
                "${context.packageName}/.MainActivity --ez quiet true"
            Log.i(TAG, "installing ${file.name} through the debugging channel")
            runCatching { adb.shell("nohup sh -c \"$script\" >/dev/null 2>&1 &") }
                .onFailure { Log.w(TAG, "install failed: ${it.message}") }
        } else {
            // Android's own installer, for when the debugging channel is not connected.
            runCatching {
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                ).apply {
                    setAppPackageName(context.packageName)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From S on, the session asks for no user action. The system may still ask
                        // for it anyway.
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                }
                val id = installer.createSession(params)
                installer.openSession(id).use { session ->
                    try {
                        session.openWrite("app", 0, file.length()).use { out ->
                            file.inputStream().use { it.copyTo(out) }
                            session.fsync(out)
                        }
                    } catch (e: Exception) {
                        // A copy that fails abandons the session, so the installer does not keep it.
                        session.abandon()
                        throw e
                    }
                    // FLAG_MUTABLE from S on lets the installer fill in status extras. The session
                    // id serves as the request code, so each session gets its own PendingIntent.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    val intent = PendingIntent.getBroadcast(
                        context, id,
                        Intent(INSTALLED).setPackage(context.packageName),
                        flags,
                    )
                    Log.i(TAG, "installing ${file.name} through Android's installer")
                    // The result comes back as a broadcast with action INSTALLED, limited to this
                    // package.
                    session.commit(intent.intentSender)
                }
            }.onFailure { Log.w(TAG, "install failed: ${it.message}") }
        }
    }

    private fun connect(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "ValroVio/0.1.7")
            // Reading responseCode sends the request. Any status other than 200 disconnects and
            // throws IllegalStateException through error().
            if (responseCode != 200) {
                disconnect()
                error("$url answered $responseCode")
            }
        }

    private fun fetch(url: String, limit: Int): ByteArray {
        val connection = connect(url)
        try {
            connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // The size is checked after each write, so the body can pass limit by at most
                    // one buffer before the exception.
                    if (out.size() > limit) error("$url is larger than expected")
                }
                return out.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun download(url: String, to: File, limit: Long) {
        val connection = connect(url)
        try {
            connection.inputStream.use { input ->
                to.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check comes before the write. On overflow the exception leaves a
                        // partial file, whose hash will not match at the next check, so it is
                        // downloaded again.
                        if (total > limit) error("$url is larger than expected")
                        out.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256(data: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(data))

    /**
     * Hashes in 64 KiB chunks, so a large package never sits in memory whole.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    /**
     * Each byte becomes two lower-case hex digits, 64 characters in all. Hash strings in the list
     * are compared case-sensitively, so they must be lower-case.
     */
    private fun hex(digest: ByteArray) = digest.joinToString("") { "%02x".format(it) }

    companion object {
        private const val TAG = "Bfr.Updater"
        // How often the update list is read.
        private const val EVERY = 6 * 60 * 60_000L

        /** What the install's result comes back on. */
        const val INSTALLED = "app.valrovio.INSTALL_RESULT"

        /**
         * init sets this to the most recently created Updater.
         */
        @Volatile
        var instance: Updater? = null
    }
}
