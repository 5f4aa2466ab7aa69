/*
 * Checks, through a paired phone, that a trial started today lets app launches and keys reach
 * adbd, that one started eight days ago locks out all but volume and navigation, and that the
 * licence server refuses a key. Each test writes the trial start into the "bfr" preferences before
 * RemoteService is built, then reads the licence from the first state message.
 */
package app.valrovio

import android.content.Context
import android.media.AudioManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

/** The trial, the lock after it, and the licence server's answer, through Hub. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    /**
     * Kept so stop can close whichever TV the test started.
     */
    private var tv: Tv? = null
    private val launch = """{"t":"launch","id":"${Host.apps[0].flattenToString()}"}"""

    @After fun stop() { tv?.close() }

    /** A TV whose trial began [daysAgo] days ago. */
    private fun start(daysAgo: Int): Phone = Tv {
        // Tv runs this before it creates the service, so the service reads the seeded start. For
        // example, daysAgo 8 stores now minus 691,200,000 ms.
        it.getSharedPreferences("bfr", Context.MODE_PRIVATE).edit()
            .putLong("trial_start", System.currentTimeMillis() - daysAgo * 86_400_000L).commit()
    }.also { tv = it }.phone()

    @Test fun inTrialEveryMessagePasses() {
        val phone = start(0)
        assertEquals("trial", phone.next("state")!!.getString("licence"))
        phone.send(launch)
        phone.send("""{"t":"key","code":85}""")
        // The launch runs on the hub's own thread, so the two may reach adbd in either order.
        val two = List(2) { tv!!.next("am start -a android.intent.action.MAIN", "input").take(17) }
        assertEquals(setOf("am start -a andro", "input keyevent 85"), two.toSet())
    }

    @Test fun afterTheTrialOnlyVolumeAndNavigationPass() {
        val phone = start(8)
        assertEquals("locked", phone.next("state")!!.getString("licence"))
        phone.send(launch)
        phone.send("""{"t":"key","code":85}""")
        phone.send("""{"t":"vol","v":5}""")
        phone.send("""{"t":"key","code":22}""")
        // The launch and the play-pause key are dropped, so key 22 is the first launch or input
        // command that adbd sees. Volume does not come through adbd, so it is checked on
        // AudioManager below.
        assertEquals("input keyevent 22", tv!!.next("am start -a android.intent.action.MAIN", "input"))
        val audio = tv!!.service.getSystemService(AudioManager::class.java)
        assertEquals(5, audio!!.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun aRefusedKeyLeavesItLocked() {
        val phone = start(8)
        phone.send("""{"t":"licence","key":"ABCD-EFGH"}""")
        val answer = phone.next("licence")!!
        // Pairing the two values checks ok and the error text in one assertion.
        assertEquals(false to "This licence server accepts no key.", answer.getBoolean("ok") to answer.getString("error"))
        assertEquals("locked", phone.next("state")!!.getString("licence"))
    }
}
