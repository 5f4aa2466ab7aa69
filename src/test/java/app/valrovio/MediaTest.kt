/*
 * Checks media handling with Host.Player shadowing the player. The playing session's title shows
 * in the state, toggle pauses and then resumes it, a session begun after the media watcher
 * restarts is still reported, and with no session toggle becomes key 85 sent to adbd.
 */
package app.valrovio

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Host

/** The playing session's title in the state, also after a restart, and `toggle` on it or, without one, as a key. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Host.Player::class])
class MediaTest {
    private var tv: Tv? = null

    @After fun stop() { tv?.close() }

    @Test fun togglePausesThePlayingSessionAndPlaysItAgain() {
        val phone = Tv { Host.play(it, "A film") }.also { tv = it }.phone()
        assertEquals("A film", phone.next("state")!!.getJSONObject("media").getString("title"))
        for (playing in listOf(false, true)) {
            phone.send("""{"t":"media","cmd":"toggle"}""")
            // next skips state messages until one reports the wanted playing value, so states sent
            // in between do not fail the test.
            val media = phone.next("state") { it.optJSONObject("media")?.getBoolean("playing") == playing }
            assertEquals(playing, media?.getJSONObject("media")?.getBoolean("playing"))
        }
    }

    @Test fun aSessionThatStartsAfterARestartIsSeen() {
        val tv = Tv().also { tv = it }
        tv.service.media.run { stop(); start() }
        // Runs the work that stop and start posted to the main looper before the phone pairs.
        shadowOf(Looper.getMainLooper()).idle()
        val phone = tv.phone()
        Host.play(tv.service, "A film")
        assertEquals("A film", phone.next("state") { !it.isNull("media") }?.getJSONObject("media")?.getString("title"))
    }

    @Test fun withoutASessionToggleIsThePlayPauseKey() {
        val phone = Tv().also { tv = it }.phone()
        phone.send("""{"t":"media","cmd":"toggle"}""")
        assertEquals("input keyevent 85", tv!!.next("input"))
    }
}
