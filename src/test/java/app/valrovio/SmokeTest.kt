/*
 * Starts the app the way a launch does. MainActivity asks for RemoteService, which then serves
 * /api/info on PORT. The screen shows the name, the address and the pairing code, and the quiet
 * extra starts the service and finishes the activity at once.
 */
package app.valrovio

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric records the start request instead of running it, so the service is built
        // from that intent.
        val intent = shadowOf(activity).nextStartedService
        val service = Robolectric.buildService(RemoteService::class.java, intent).create().get()
        // Runs the service's posted startup work before the HTTP request.
        shadowOf(Looper.getMainLooper()).idle()
        val info = URL("http://127.0.0.1:${RemoteService.PORT}/api/info").readText()
        assertTrue(info.contains("name"))
        // The service was built outside Tv, so it is torn down directly.
        service.onDestroy()
    }

    @Test fun theScreenShowsTheAddressAndThePairingCode() {
        Tv(withAdbd = false).use { tv ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Phone().get("/api/pair/start")
            // Advances the main looper's clock by two seconds, so screen updates posted with a
            // delay run before the views are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
            assertEquals("robolectric", text(R.id.name))
            assertEquals("On your phone, open ${tv.service.url}", text(R.id.address))
            assertEquals("Pairing code: ${Pairing.getCode()}", text(R.id.code))
        }
    }

    @Test fun quietStartsTheServiceAndCloses() {
        val intent = Intent().putExtra("quiet", true)
        // Only create is run, enough for the quiet path to start the service and finish.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(RemoteService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
    }
}
