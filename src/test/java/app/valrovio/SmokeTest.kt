package app.valrovio

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(activity).nextStartedService
        val service = Robolectric.buildService(RemoteService::class.java, intent).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        val info = URL("http://127.0.0.1:${RemoteService.PORT}/api/info").readText()
        assertTrue(info.contains("name"))
        service.onDestroy()
    }
}
