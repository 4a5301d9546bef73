/*
 * Sends intents carrying a voyage id and place name to TrackingService, selecting by action string
 * whether tracking starts, pauses at a mooring, or completes.
 */
package pl.dorrivo.mojrejs.tracking

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object TrackingController {
    /**
     * Only start uses startForegroundService, because this call launches the service; on Android 8
     * and later the service must then call startForeground promptly.
     */
    fun start(context: Context, voyageId: Long, place: String = "") {
        ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java).setAction("pl.dorrivo.mojrejs.action.START_TRACKING").putExtra("voyage_id", voyageId).putExtra("place", place))
    }
    /**
     * Moor defaults the place to "Postój", while start and finish default to an empty place.
     */
    fun moor(context: Context, voyageId: Long, place: String = "Postój") {
        context.startService(Intent(context, TrackingService::class.java).setAction("pl.dorrivo.mojrejs.action.MOOR").putExtra("voyage_id", voyageId).putExtra("place", place))
    }
    fun finish(context: Context, voyageId: Long, place: String = "") {
        context.startService(Intent(context, TrackingService::class.java).setAction("pl.dorrivo.mojrejs.action.COMPLETE").putExtra("voyage_id", voyageId).putExtra("place", place))
    }
}
