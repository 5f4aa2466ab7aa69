/*
 * Stand-in for what a TV gives the app beyond Robolectric's bare host: two launchable leanback
 * apps in the package manager. Used by the tests.
 */
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import org.robolectric.Shadows.shadowOf

object Host {
    val apps = listOf(ComponentName("com.example.films", "com.example.films.Main"),
        ComponentName("com.example.news", "com.example.news.Main"))

    fun give(context: Context) {
        val pm = shadowOf(context.packageManager)
        for (cn in apps) {
            pm.addActivityIfNotPresent(cn)
            pm.addIntentFilterForActivity(cn, IntentFilter("android.intent.action.MAIN").apply {
                addCategory("android.intent.category.LEANBACK_LAUNCHER"); addCategory("android.intent.category.DEFAULT")
            })
        }
    }
}
