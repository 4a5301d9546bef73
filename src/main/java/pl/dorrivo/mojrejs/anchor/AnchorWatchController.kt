/*
 * Starts and stops AnchorWatchService by sending intents with action strings. Start passes the
 * anchor position, radius and grace period as extras, and the service must read the same extra
 * keys.
 */
package pl.dorrivo.mojrejs.anchor

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object AnchorWatchController {
    fun start(
        context: Context,
        latitude: Double,
        longitude: Double,
        radiusM: Double,
        graceSeconds: Int = 30,
    ) {
        // Once started this way, the service must call startForeground promptly, or Android stops
        // it.
        ContextCompat.startForegroundService(
            context,
            Intent(context, AnchorWatchService::class.java)
                .setAction("pl.dorrivo.mojrejs.action.ANCHOR_START")
                .putExtra("latitude", latitude)
                .putExtra("longitude", longitude)
                .putExtra("radius", radiusM)
                .putExtra("grace_seconds", graceSeconds),
        )
    }

    fun stop(context: Context) {
        // Stopping delivers the stop action to the running service through startService rather
        // than calling stopService.
        context.startService(
            Intent(context, AnchorWatchService::class.java)
                .setAction("pl.dorrivo.mojrejs.action.ANCHOR_STOP")
        )
    }
}
