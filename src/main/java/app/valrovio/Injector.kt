/*
 * The key helper that Keys starts as a shell process with app_process. It prints READY once the
 * input manager's inject call is reached, or FAIL with the reason, then takes one command a line
 * from standard input: `k <code>` a key press, `l <code>` a long press, `t <base64>` UTF-8 text
 * and `c 0` to clear the focused field. Keys go in as down and up events; text goes in as the
 * events of the virtual keyboard's character map, and a character that has none is skipped.
 */
package app.valrovio

import android.hardware.input.InputManager
import android.os.SystemClock
import android.util.Base64
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import java.lang.reflect.Method

/** Injects keys and text as the shell user, far faster than one `input` command per key. */
object Injector {
    // INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH, so events go in one after the other.
    private const val WAIT_FOR_FINISH = 2
    private const val LONG_PRESS_MS = 500L

    private lateinit var manager: Any
    private lateinit var inject: Method

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // Both are hidden from apps, so they are reached by reflection, as a shell process may.
            manager = InputManager::class.java.getMethod("getInstance").invoke(null)!!
            inject = InputManager::class.java.getMethod("injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType)
        } catch (e: Throwable) {
            println("FAIL $e")
            return
        }
        println("READY")
        System.out.flush()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            if (line.length < 3) continue
            val arg = line.substring(2)
            runCatching {
                when (line[0]) {
                    'k' -> key(arg.toInt(), false)
                    'l' -> key(arg.toInt(), true)
                    't' -> text(String(Base64.decode(arg, Base64.DEFAULT), Charsets.UTF_8))
                    // End of the field, then deletes, as Keys' slow path does.
                    'c' -> { key(KeyEvent.KEYCODE_MOVE_END, false); repeat(60) { key(KeyEvent.KEYCODE_DEL, false) } }
                }
            }.onFailure { System.err.println("failed: $line: $it") }
        }
    }

    private fun key(code: Int, long: Boolean) {
        val now = SystemClock.uptimeMillis()
        send(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        if (long) {
            // A long press is the down event, held, then a repeat flagged as long.
            Thread.sleep(LONG_PRESS_MS)
            send(KeyEvent.changeTimeRepeat(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0), SystemClock.uptimeMillis(), 1, KeyEvent.FLAG_LONG_PRESS))
        }
        send(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    }

    private fun text(s: String) {
        val map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        for (c in s) map.getEvents(charArrayOf(c))?.forEach { send(it) }
    }

    private fun send(event: KeyEvent) {
        event.source = InputDevice.SOURCE_KEYBOARD
        inject.invoke(manager, event, WAIT_FOR_FINISH)
    }
}
