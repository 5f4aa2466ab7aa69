/*
 * Handles the status broadcast of a package install session. When the user must confirm, it shows
 * the system prompt, but if the screen is off it abandons the session and hands the last update
 * back to the updater. A decline or failure also hands the update back and logs the installer's
 * message, and success needs nothing.
 */
package app.valrovio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.PowerManager
import android.util.Log

/** Answers Android's results for a package install session. */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status reads as failure, so it falls to the else branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without the confirmation intent there is nothing to show, so the broadcast is
                // ignored.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!power.isInteractive) {
                    // The screen is off, so no prompt can appear; abandon the session
                    // and ask the updater to try another way.
                    val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                    // Any exception from abandoning, including for the -1 default id, is swallowed
                    // so the updater is still asked.
                    runCatching { context.packageManager.packageInstaller.abandonSession(id) }
                    Updater.instance?.let { it.askInstead(it.last) }
                    return
                }
                // Starting an activity from a receiver's context needs a new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(confirm) }
            }
            PackageInstaller.STATUS_SUCCESS -> {}
            else -> {
                // Declined or failed. Ask again with the last known update.
                Updater.instance?.let { it.askInstead(it.last) }
                Log.w("Bfr.Updater", "installer said: " +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
            }
        }
    }
}
