/*
 * Runs Injector.main in this process with four command lines on standard input and standard output
 * captured. The Recorder shadow keeps every event the helper injects, so their key codes and flags
 * can be checked.
 */
package app.valrovio

import android.hardware.input.InputManager
import android.util.Base64
import android.view.InputEvent
import android.view.KeyEvent
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InjectorTest.Recorder::class])
class InjectorTest {
    /** The input manager, keeping what is injected. */
    @Implements(InputManager::class)
    class Recorder : ShadowInputManager() {
        /**
         * Every injected event is cast to KeyEvent, kept, and reported as injected.
         */
        @Implementation override fun injectInputEvent(event: InputEvent, mode: Int): Boolean { events.add(event as KeyEvent); return true }
    }

    /**
     * This list lives in the companion so that the shadow and the test see the same list; nothing
     * clears it between runs.
     */
    companion object { val events = mutableListOf<KeyEvent>() }

    @Test fun linesBecomeKeyEventsAfterReady() {
        val out = ByteArrayOutputStream()
        val (stdin, stdout) = System.`in` to System.out
        val text = Base64.encodeToString("hi".toByteArray(), Base64.NO_WRAP)
        // The end of this input ends main's read loop, so main returns once all four commands are
        // done.
        System.setIn("k 22\nl 23\nt $text\nc 0\n".byteInputStream())
        System.setOut(PrintStream(out, true))
        try { Injector.main(arrayOf()) } finally { System.setIn(stdin); System.setOut(stdout) }
        // READY must be the only output, so no command has failed on standard output.
        assertEquals("READY", out.toString().trim())
        val downs = events.filter { it.action == KeyEvent.ACTION_DOWN }
        // 23 appears twice because of the long press's extra down. "hi" maps to H and I, and the
        // clear gives move-end followed by sixty deletes.
        assertEquals(listOf(22, 23, 23, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_MOVE_END) + List(60) { KeyEvent.KEYCODE_DEL },
            downs.map { it.keyCode })
        // The third down is the long-press repeat, and it must carry FLAG_LONG_PRESS.
        assertEquals(KeyEvent.FLAG_LONG_PRESS, downs[2].flags and KeyEvent.FLAG_LONG_PRESS)
        // Every press ends with exactly one up, but the long press has two downs, so there is one
        // up fewer than downs.
        assertEquals(downs.size - 1, events.count { it.action == KeyEvent.ACTION_UP })
    }
}
