package app.valrovio

import android.media.session.MediaController
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.Host

/** The playing session's title in the state, and `toggle` on it or, without one, as a key. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaTest.Controls::class])
class MediaTest {
    /** A session's transport controls, keeping what they are told. */
    @Implements(MediaController.TransportControls::class)
    class Controls {
        @Implementation fun pause() { sent.add("pause") }
        @Implementation fun play() { sent.add("play") }
    }

    companion object { val sent = LinkedBlockingQueue<String>() }

    private var tv: Tv? = null

    @After fun stop() { tv?.close() }

    @Test fun togglePausesThePlayingSession() {
        val phone = Tv { Host.play(it, "A film") }.also { tv = it }.phone()
        assertEquals("A film", phone.next("state")!!.getJSONObject("media").getString("title"))
        phone.send("""{"t":"media","cmd":"toggle"}""")
        assertEquals("pause", sent.poll(10, TimeUnit.SECONDS))
    }

    @Test fun withoutASessionToggleIsThePlayPauseKey() {
        val phone = Tv().also { tv = it }.phone()
        phone.send("""{"t":"media","cmd":"toggle"}""")
        assertEquals("input keyevent 85", tv!!.next("input"))
    }
}
