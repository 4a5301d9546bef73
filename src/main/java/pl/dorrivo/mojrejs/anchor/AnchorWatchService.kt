/*
 * Runs an anchor watch as a foreground service that compares location fixes with a stored anchor
 * point and sounds a looping alarm when the boat drifts. Start and stop intents enable or disable
 * the anchor state in the shared anchor state store, and intents without an action follow that
 * stored state. Each accepted fix updates the store, refreshes the notification from the updated
 * state, and starts or stops the alarm sound. stopWatch disables the stored state, while onDestroy
 * only releases resources.
 */
package pl.dorrivo.mojrejs.anchor

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.ActivityCompat

import pl.dorrivo.mojrejs.SailingApplication
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.notifications.NotificationHelper

class AnchorWatchService : Service(), LocationListener {
    private val container by lazy { (application as SailingApplication).container }
    private val locationManager by lazy { getSystemService(LocationManager::class.java) }

    private var mediaPlayer: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every branch returns START_STICKY, so a restart with a null intent takes the stored-state
     * branch at the end.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Missing extras fall back to 0.0 coordinates, a 50 m radius and a 30 s grace
                // period.
                container.anchorStateStore.enable(
                    latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0.0),
                    longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0),
                    radiusM = intent.getDoubleExtra(EXTRA_RADIUS, 50.0),
                    gracePeriodSeconds = intent.getIntExtra(EXTRA_GRACE_SECONDS, 30)
                )
                startWatch()
                return START_STICKY
            }
            ACTION_STOP -> {
                stopWatch()
                return START_STICKY
            }
        }
        // No explicit action: follow the persisted anchor state.
        if (container.anchorStateStore.state.value.enabled) startWatch() else stopWatch()
        return START_STICKY
    }

    private fun startWatch() {
        val state = container.anchorStateStore.state.value
        if (!state.enabled) {
            stopWatch()
            return
        }

        // The service enters the foreground before the permission and provider checks, so each
        // failure path below exits through stopWatch, which removes the notification and stops the
        // service.
        startForeground(NotificationHelper.ANCHOR_NOTIFICATION_ID, container.notificationHelper.anchorNotification(state))
        acquireWakeLock()

        // Without fine location permission the watch is disabled in the store, not just paused.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopWatch()
            return
        }

        // Clears any earlier registration for this listener so the requests below alone set the
        // update rates.
        runCatching { locationManager.removeUpdates(this) }

        var providerStarted = false
        val gpsEnabled = runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
        if (gpsEnabled) {
            providerStarted = runCatching {
                // GPS is asked for a fix every 5 s or 1 m, and a failed request only leaves
                // providerStarted false.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 1f, this)
                true
            }.getOrDefault(false)
        }

        val networkEnabled = runCatching { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
        if (networkEnabled) {
            val networkStarted = runCatching {
                // The network provider is also requested at a slower 15 s or 10 m rate, and one
                // provider starting is enough.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15_000L, 10f, this)
                true
            }.getOrDefault(false)
            providerStarted = providerStarted || networkStarted
        }

        // If neither provider could be registered, the watch is disabled rather than left silent.
        if (!providerStarted) stopWatch()
    }

    override fun onLocationChanged(location: Location) {
        // Fixes with no accuracy or accuracy worse than 100 m are dropped without touching the
        // stored breach count.
        if (!location.hasAccuracy() || location.accuracy <= 0f || location.accuracy > 100f) {
            return
        }

        val state = container.anchorStateStore.state.value
        if (!state.enabled) return

        // A fix with no time stamp is given the current wall-clock time.
        val sampleTime = location.time.takeIf { it > 0L } ?: System.currentTimeMillis()
        val distance = GeoUtils.distanceMeters(
            lat1 = state.latitude,
            lon1 = state.longitude,
            lat2 = location.latitude,
            lon2 = location.longitude
        )
        // The fix's accuracy is subtracted, so a fix 70 m away with 25 m accuracy counts as 45 m
        // and stays inside a 50 m radius.
        val uncertaintyAdjustedDistance = (distance - location.accuracy).coerceAtLeast(0.0)

        // With a 30 s grace period, fixes taken less than 30 000 ms after activatedAt never count
        // as outside.
        val graceElapsed = sampleTime >= state.activatedAt + state.gracePeriodSeconds * 1000L
        val outside = graceElapsed && uncertaintyAdjustedDistance > state.radiusM
        // Any fix that is not outside resets the count to zero, so only consecutive breaches add
        // up.
        val breaches = if (outside) state.consecutiveBreaches + 1 else 0

        val shouldAlarm = breaches >= REQUIRED_BREACH_SAMPLES
        // breachSince keeps the time the alarm first fired while it stays active and is cleared
        // once the alarm condition ends.
        val breachSince = when {
            !shouldAlarm -> null
            state.breachSince == null -> sampleTime
            else -> state.breachSince
        }

        // The stored distance is the raw distance, not the accuracy-adjusted one used for the
        // breach decision.
        container.anchorStateStore.updateSample(
            currentLatitude = location.latitude,
            currentLongitude = location.longitude,
            accuracyM = location.accuracy.toDouble(),
            distanceM = distance,
            alarmActive = shouldAlarm,
            consecutiveBreaches = breaches,
            breachSince = breachSince,
            at = sampleTime
        )

        val latest = container.anchorStateStore.state.value
        // Calling startForeground again with the same id refreshes the notification with the new
        // sample.
        startForeground(NotificationHelper.ANCHOR_NOTIFICATION_ID, container.notificationHelper.anchorNotification(latest))
        if (shouldAlarm) playLoudAlarm() else stopLoudAlarm()
    }

    private fun playLoudAlarm() {
        // A player that is already sounding is left running rather than restarted on every
        // alarming fix.
        if (mediaPlayer?.isPlaying == true) return

        val player = MediaPlayer()
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            mediaPlayer = player.apply {
                setDataSource(applicationContext, uri)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                isLooping = true
                prepare()
                start()
            }
        } catch (_: Exception) {
            // A player that failed to prepare is released; the alarm notification's channel still
            // sounds.
            player.release()
        }
    }

    private fun stopLoudAlarm() {
        // With no player these calls do nothing, so stopping on every inside fix is harmless.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return

        val pm = getSystemService(PowerManager::class.java)
        // The lock is not reference counted, so one release frees it, and it times out after 12
        // hours.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:anchor").also {
            it.setReferenceCounted(false)
            it.acquire(12 * 60 * 60 * 1000L)
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    /**
     * Unlike onDestroy, this also disables the stored anchor state, so a sticky restart stays
     * stopped.
     */
    private fun stopWatch() {
        runCatching { locationManager.removeUpdates(this) }
        stopLoudAlarm()
        container.anchorStateStore.disable()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The persisted state stays enabled here, so a sticky restart resumes watching through the
     * no-action branch, and the next alarming fix sounds the alarm again.
     */
    override fun onDestroy() {
        runCatching { locationManager.removeUpdates(this) }
        stopLoudAlarm()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "pl.dorrivo.mojrejs.action.ANCHOR_START"
        const val ACTION_STOP = "pl.dorrivo.mojrejs.action.ANCHOR_STOP"

        const val EXTRA_LATITUDE = "latitude"
        const val EXTRA_LONGITUDE = "longitude"
        const val EXTRA_RADIUS = "radius"
        const val EXTRA_GRACE_SECONDS = "grace_seconds"

        /**
         * Number of consecutive outside fixes needed before the alarm fires.
         */
        private const val REQUIRED_BREACH_SAMPLES = 3
    }
}
