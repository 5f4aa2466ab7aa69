/*
 * Checks the page's static files, how the apps list applies a saved order, pins and hidden ids,
 * and that a volume request is clamped to the music stream's maximum.
 */
package app.valrovio

import android.media.AudioManager
import javax.imageio.ImageIO
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

/** The page's files, the apps list's saved order, pins and hidden, and the volume's range. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    /**
     * A new instance is made for each test and built without adbd, so none of these results rest
     * on adb.
     */
    private val tv = Tv(withAdbd = false)

    @After fun stop() = tv.close()

    /**
     * This uses a bare Phone, not tv.phone(). The 180 icon must be fully opaque at its centre,
     * where Icon fills its rounded square. builtin=1&plain=1 must return the packaged index.html
     * byte for byte.
     */
    @Test fun theFilesAreServed() {
        val phone = Phone()
        assertEquals(200, phone.get("/manifest.webmanifest").statusCode())
        val icon = ImageIO.read(phone.get("/icon-180.png").body().inputStream())
        assertEquals(180 to 180, icon.width to icon.height)
        assertEquals(0xff, icon.getRGB(90, 90) ushr 24)
        assertEquals(String(tv.service.assets.open("index.html").readBytes()), String(phone.get("/?builtin=1&plain=1").body()))
    }

    /**
     * Waiting for pong after the three messages lets the apps list be read only after they are
     * taken in. The pinned app's pin is 0, its place in the pins list.
     */
    @Test fun appsFollowTheSavedOrderPinsAndHidden() {
        val phone = tv.phone()
        val (films, news) = Host.apps.map { it.flattenToShortString() }
        phone.send("""{"t":"order","ids":["$news","$films"]}""")
        phone.send("""{"t":"pins","ids":["$news"]}""")
        phone.send("""{"t":"hidden","ids":["$films"]}""")
        phone.send("""{"t":"ping"}""")
        phone.next("pong")
        val apps = JSONArray(String(phone.get("/api/apps").body()))
        val byId = (0 until apps.length()).associate { apps.getJSONObject(it).let { a -> a.getString("id") to a } }
        assertEquals(listOf(news, films), byId.keys.filter { it == films || it == news })
        assertEquals(0, byId[news]!!.getInt("pin"))
        assertEquals(true, byId[films]!!.optBoolean("hide"))
    }

    /**
     * 999 is above any stream maximum, so the volume must end at STREAM_MUSIC's maximum.
     */
    @Test fun volumeIsClampedToTheStream() {
        val phone = tv.phone()
        phone.send("""{"t":"vol","v":999}""")
        phone.send("""{"t":"ping"}""")
        phone.next("pong")
        val audio = tv.service.getSystemService(AudioManager::class.java)!!
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
