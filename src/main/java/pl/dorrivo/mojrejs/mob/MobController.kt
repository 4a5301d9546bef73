/*
 * Sends commands to MobService as intents told apart by action string. Starting puts the
 * incident's id, voyage, target position, accuracy and start time into extras, while recovered and
 * cancel send the action alone.
 */
package pl.dorrivo.mojrejs.mob

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import pl.dorrivo.mojrejs.model.MobIncident

object MobController {
    fun start(context: Context, incident: MobIncident) {
        // Starting as a foreground service obliges MobService to call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(
            context,
            Intent(context, MobService::class.java)
                .setAction("pl.example.mojrejs.action.MOB_START")
                .putExtra("incident_id", incident.id)
                .putExtra("voyage_id", incident.voyageId)
                .putExtra("target_latitude", incident.targetLatitude)
                .putExtra("target_longitude", incident.targetLongitude)
                .putExtra("target_accuracy", incident.targetAccuracyM)
                .putExtra("started_at", incident.startedAt),
        )
    }

    /**
     * Carries no extras, so the service must already hold the incident it is ending.
     */
    fun recovered(context: Context) {
        context.startService(Intent(context, MobService::class.java).setAction("pl.example.mojrejs.action.MOB_RECOVERED"))
    }

    fun cancel(context: Context) {
        context.startService(Intent(context, MobService::class.java).setAction("pl.example.mojrejs.action.MOB_CANCEL"))
    }
}
