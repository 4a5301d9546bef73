/*
 * Builds the app's notifications for voyage tracking, anchor watch, man-overboard navigation and
 * weather alerts, and registers the channels they post on. The constructor creates every channel
 * first, so each builder afterwards names a channel that exists. The tracking, anchor and MOB
 * builders only return Notification objects, with action buttons that send actions to their
 * services; posting them is left to callers, using the public IDs. notifyWeather posts its own
 * notification and may read the alert aloud through a short-lived TextToSpeech instance.
 */
package pl.dorrivo.mojrejs.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import pl.dorrivo.mojrejs.MainActivity
import pl.dorrivo.mojrejs.R
import pl.dorrivo.mojrejs.anchor.AnchorWatchService
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.mob.MobService
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.model.SafetySettings
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.WeatherAlert
import pl.dorrivo.mojrejs.tracking.TrackingService

class NotificationHelper(private val context: Context) {
    /**
     * Runs on every construction; creating a channel whose id already exists keeps the user's
     * importance and sound choices, so repeating this is harmless.
     */
    init { createChannels() }

    fun trackingNotification(voyage: Voyage?, lastPoint: TrackPoint? = null): Notification {
        val open = openAppPendingIntent(1)
        // The moor action carries the voyage id, or -1 when there is no voyage. Request code 2
        // differs from the content intent's 1, so the two PendingIntents never replace each other,
        // and FLAG_UPDATE_CURRENT refreshes the extras on each rebuild.
        val moor = PendingIntent.getService(context, 2, Intent(context, TrackingService::class.java).setAction(TrackingService.ACTION_MOOR).putExtra("voyage_id", voyage?.id ?: -1L).putExtra("place", "Postój"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val gps = when {
            // Without a fix the text says it is waiting for GPS; otherwise accuracy is truncated,
            // so ±7.8 m shows as "±7 m".
            lastPoint == null -> "Oczekiwanie na wiarygodną pozycję GPS"
            else -> "${Formatters.speed(lastPoint.speedMps)} • ${Formatters.course(lastPoint.bearingDeg)} • GPS ±${lastPoint.accuracyM.toInt()} m"
        }
        // Ongoing and alert-once, so rebuilding it for every new position updates the text
        // silently.
        return NotificationCompat.Builder(context, CHANNEL_TRACKING)
            .setSmallIcon(R.drawable.ic_notification_sail)
            .setContentTitle(voyage?.title ?: "Rejs aktywny")
            .setContentText(gps)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "Zacumuj", moor)
            .build()
    }

    fun anchorNotification(state: AnchorState): Notification {
        val stop = PendingIntent.getService(context, 3, Intent(context, AnchorWatchService::class.java).setAction(AnchorWatchService.ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Distance minus GPS accuracy, floored at zero: 45 m with ±12 m gives 33, while 8 m with
        // ±12 m gives 0. It is null when either value is missing.
        val effective = if (state.lastDistanceM != null && state.accuracyM != null) (state.lastDistanceM - state.accuracyM).coerceAtLeast(0.0) else null
        // Branch order matters: a missing distance is checked first; an active alarm shows the raw
        // distance; otherwise the effective one, which prints 0 when accuracy alone is missing.
        val text = when {
            state.lastDistanceM == null -> "Oczekiwanie na dokładną pozycję GPS"
            state.alarmActive -> "Oddalenie ${state.lastDistanceM.toInt()} m • promień ${state.radiusM.toInt()} m"
            else -> "Efektywne oddalenie ${effective?.toInt() ?: 0} m • promień ${state.radiusM.toInt()} m"
        }
        // During an alarm the alarm channel supplies the sound and vibration; the priority only
        // affects devices that ignore channels. Only the quiet watch updates alert once, so the
        // rebuild into an alarm under the same id sounds.
        return NotificationCompat.Builder(context, if (state.alarmActive) CHANNEL_ANCHOR_ALARM else CHANNEL_ANCHOR)
            .setSmallIcon(R.drawable.ic_notification_anchor)
            .setContentTitle(if (state.alarmActive) "ALARM KOTWICZNY" else "Czuwanie kotwiczne")
            .setContentText(text)
            .setContentIntent(openAppPendingIntent(30))
            .setOngoing(true)
            .setPriority(if (state.alarmActive) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(!state.alarmActive)
            .setCategory(if (state.alarmActive) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "Wyłącz", stop)
            .build()
    }

    fun mobNotification(state: MobNavigationState): Notification {
        val recovered = PendingIntent.getService(context, 40, Intent(context, MobService::class.java).setAction("pl.example.mojrejs.action.MOB_RECOVERED"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val text = when {
            state.distanceM == null -> "Oczekiwanie na aktualną pozycję GPS"
            // Under 20 m only the distance is shown. Farther away the bearing is zero-padded to
            // three digits, so 7.4° prints "007°", and a missing bearing prints a dash.
            state.distanceM < 20.0 -> "Punkt MOB w odległości ${state.distanceM.toInt()} m"
            else -> "${state.distanceM.toInt()} m • kierunek ${state.bearingToTargetDeg?.let { "%03.0f°".format(Locale.US, it) } ?: "—"}"
        }
        return NotificationCompat.Builder(context, CHANNEL_MOB)
            .setSmallIcon(R.drawable.ic_notification_mob)
            .setContentTitle("MOB AKTYWNY — wróć do zapisanej pozycji")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text. Punkt jest pozycją zapisaną w chwili alarmu; osoba może dryfować."))
            .setContentIntent(openAppPendingIntent(41))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setColor(0xFFD71920.toInt())
            .addAction(0, "Osoba podjęta", recovered)
            .build()
    }

    /**
     * Always speaks the same fixed announcement through speak.
     */
    fun speakMobAlert() = speak("Uwaga! Człowiek za burtą! Alarm M O B aktywny!")

    /**
     * Returns the alert's id only when speech was started for it, and null in every other case.
     */
    fun notifyWeather(alerts: List<WeatherAlert>, settings: SafetySettings): String? {
        // The alert with the highest severity ordinal wins, and the first one wins on a tie. An
        // empty list returns before the permission check.
        val main = alerts.maxByOrNull { it.severity.ordinal } ?: return null
        // Without permission nothing is posted or spoken.
        if (!canNotify()) return null
        // Audible takes precedence over vibration. Sound settings live on the channel, so each
        // mode needs its own channel.
        val channel = when {
            settings.audibleAlerts -> CHANNEL_WEATHER_LOUD
            settings.vibrationAlerts -> CHANNEL_WEATHER_VIBRATE
            else -> CHANNEL_WEATHER_SILENT
        }
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification_weather)
            .setContentTitle(main.title)
            .setContentText(main.description.lineSequence().firstOrNull().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(main.description))
            .setContentIntent(openAppPendingIntent(4))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()
        // A fixed id means each weather post replaces the previous one instead of stacking.
        NotificationManagerCompat.from(context).notify(WEATHER_NOTIFICATION_ID, notification)
        // Only the spoken step depends on announced. The notification is posted again even for an
        // alert that was already announced.
        if (settings.spokenAlerts && !main.announced) {
            speak("Uwaga. ${main.title}. ${main.description.lineSequence().firstOrNull().orEmpty()}")
            return main.id
        }
        return null
    }

    /**
     * Callers pass distinct request codes so each notification keeps its own PendingIntent.
     * SINGLE_TOP reuses a MainActivity already on top.
     */
    private fun openAppPendingIntent(requestCode: Int): PendingIntent = PendingIntent.getActivity(
        context,
        requestCode,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Below API 33 posting needs no runtime permission.
     */
    private fun canNotify(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun speak(text: String) {
        // Declared before construction so the init callback can reach the instance. The callback
        // runs after the constructor returns, when tts is already assigned.
        var tts: TextToSpeech? = null
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The Polish locale is set only after a successful init, since the engine cannot
                // take settings earlier.
                tts?.language = Locale("pl", "PL")
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "sailing-alert")
                // The engine is shut down 20 s later whether or not speech has finished, so a long
                // text may be cut off.
                Handler(Looper.getMainLooper()).postDelayed({ tts?.shutdown() }, 20_000)
            } else tts?.shutdown()
        }
    }

    private fun createChannels() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The default alarm tone, with alarm usage, is shared by every loud channel.
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        // Low importance keeps the constant tracking notification silent.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_TRACKING, "Aktywny rejs", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Stały zapis GPS podczas pływania"
        })
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ANCHOR, "Czuwanie kotwiczne", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Spokojne monitorowanie pozycji na kotwicy"
        })
        // Separate from the quiet anchor channel, so only a confirmed alarm makes sound.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ANCHOR_ALARM, "Alarm kotwiczny", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Alarm po potwierdzonym opuszczeniu promienia kotwiczenia"
            enableVibration(true); setSound(alarmSound, attrs)
        })
        manager.createNotificationChannel(NotificationChannel(CHANNEL_MOB, "MOB — człowiek za burtą", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Alarmowa nawigacja do pozycji MOB"
            // Public lockscreen visibility shows the full MOB text without unlocking.
            enableVibration(true); setSound(alarmSound, attrs); lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
        // The three weather channels differ only in sound and vibration, because those cannot
        // change after a channel is created.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_WEATHER_LOUD, "Pogoda — dźwięk", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true); setSound(alarmSound, attrs) })
        manager.createNotificationChannel(NotificationChannel(CHANNEL_WEATHER_VIBRATE, "Pogoda — wibracja", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true); setSound(null, null) })
        manager.createNotificationChannel(NotificationChannel(CHANNEL_WEATHER_SILENT, "Pogoda — ciche", NotificationManager.IMPORTANCE_DEFAULT).apply { enableVibration(false); setSound(null, null) })
    }

    companion object {
        /**
         * Public so the services can post or update the notifications built here under stable ids.
         */
        const val TRACKING_NOTIFICATION_ID = 1001
        const val ANCHOR_NOTIFICATION_ID = 1002
        const val MOB_NOTIFICATION_ID = 1003
        private const val WEATHER_NOTIFICATION_ID = 1100
        /**
         * Changing an id creates a brand-new channel with fresh default settings, because channels
         * are matched only by id.
         */
        const val CHANNEL_TRACKING = "tracking_v3"
        const val CHANNEL_ANCHOR = "anchor_watch_v3"
        const val CHANNEL_ANCHOR_ALARM = "anchor_alarm_v3"
        const val CHANNEL_MOB = "mob_alarm_v3"
        const val CHANNEL_WEATHER_LOUD = "weather_loud"
        const val CHANNEL_WEATHER_VIBRATE = "weather_vibrate"
        const val CHANNEL_WEATHER_SILENT = "weather_silent"
    }
}
