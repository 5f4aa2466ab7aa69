/*
 * The launcher entry. It starts RemoteService, then shows the TV's name, the address to open on a
 * phone, the pairing code while one is live and, while media access is refused, a button to the
 * notification-listener settings. With the `quiet` extra it starts the service and closes.
 */
package app.valrovio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

/** The screen on the TV. */
class MainActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() { show(); main.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(this, RemoteService::class.java))
        if (intent.getBooleanExtra("quiet", false)) { finish(); return }
        setContentView(R.layout.main)
        findViewById<Button>(R.id.access)!!.setOnClickListener {
            runCatching { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        }
    }

    override fun onResume() { super.onResume(); main.post(tick) }
    override fun onPause() { main.removeCallbacks(tick); super.onPause() }

    private fun show() {
        val service = RemoteService.instance
        findViewById<TextView>(R.id.name)!!.text = service?.hub?.name ?: getString(R.string.starting)
        findViewById<TextView>(R.id.address)!!.text = service?.let { getString(R.string.open_on_phone, it.secureUrl ?: it.url) }.orEmpty()
        findViewById<TextView>(R.id.plain)!!.text = service?.takeIf { it.secureUrl != null }?.let { getString(R.string.plain_address, it.url) }.orEmpty()
        val code = Pairing.getCode()
        findViewById<TextView>(R.id.code)!!.text = code?.let { getString(R.string.pairing_code, it) }.orEmpty()
        findViewById<View>(R.id.access)!!.visibility = if (service != null && !service.media.available) View.VISIBLE else View.GONE
    }
}
