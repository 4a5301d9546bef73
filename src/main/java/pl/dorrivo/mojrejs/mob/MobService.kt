/*
 * Runs a foreground service for an active MOB incident, keeping live navigation back to the
 * recorded target position. An ACTION_START intent is checked and stored in the shared
 * mobStateStore, and only then does startWatch show the notification, take a wake lock and
 * register GPS and network listeners. Each accepted fix recomputes distance, bearing, relative
 * bearing, ETA, minimum distance and travelled return distance. It publishes these to the store
 * and the notification and saves progress at most every five seconds. Cancel and recovered intents
 * write the outcome, clear the store and stop the service.
 */
package pl.dorrivo.mojrejs.mob

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import pl.dorrivo.mojrejs.AppContainer
import pl.dorrivo.mojrejs.SailingApplication
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.MobIncident
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.notifications.NotificationHelper

class MobService : Service(), LocationListener {
    /**
     * SupervisorJob keeps one failed repository write from cancelling later ones; the scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val container: AppContainer by lazy { (application as SailingApplication).container }
    private val locationManager: LocationManager by lazy { getSystemService(LocationManager::class.java) }
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Fix time of the last progress write, compared with each new fix time; starting at 0 means
     * the first accepted fix is always saved.
     */
    private var lastPersistAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every path returns START_STICKY, so a restart after the process is killed arrives with a
     * null intent and falls into the else branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val candidate = MobIncident(
                    id = intent.getLongExtra(EXTRA_INCIDENT_ID, 0L),
                    voyageId = intent.getLongExtra(EXTRA_VOYAGE_ID, 0L),
                    startedAt = intent.getLongExtra(EXTRA_STARTED_AT, System.currentTimeMillis()),
                    targetLatitude = intent.getDoubleExtra(EXTRA_TARGET_LATITUDE, 0.0),
                    targetLongitude = intent.getDoubleExtra(EXTRA_TARGET_LONGITUDE, 0.0),
                    targetAccuracyM = intent.getDoubleExtra(EXTRA_TARGET_ACCURACY, 0.0)
                )
                // Missing extras default to 0, so an intent without a positive incident id and
                // voyage id stops the service instead of activating.
                if (candidate.id <= 0L || candidate.voyageId <= 0L) {
                    stopServiceNow()
                    return START_STICKY
                }
                // Activation must come before startWatch, which reads the store and stops the
                // service when the state is not active.
                container.mobStateStore.activate(candidate)
                startWatch()
                // The alert is spoken once, and the incident is then marked as announced in the
                // background.
                if (!candidate.announced) {
                    container.notificationHelper.speakMobAlert()
                    scope.launch {
                        container.sailingRepository.markMobAsAnnounced(candidate.id)
                    }
                }
            }
            ACTION_CANCEL -> {
                resolve(recovered = false)
            }
            ACTION_RECOVERED -> {
                resolve(recovered = true)
            }
            else -> {
                // Covers sticky restarts and unknown actions: watching resumes from the stored
                // state only if an incident is still active.
                if (container.mobStateStore.state.value.active) {
                    startWatch()
                } else {
                    stopServiceNow()
                }
            }
        }
        return START_STICKY
    }

    private fun startWatch() {
        val state = container.mobStateStore.state.value
        if (!state.active) {
            stopServiceNow()
            return
        }
        // The service enters the foreground before the permission check; onLocationChanged reuses
        // MOB_NOTIFICATION_ID, so later calls replace this notification.
        startForeground(
            NotificationHelper.MOB_NOTIFICATION_ID,
            container.notificationHelper.mobNotification(state)
        )
        acquireWakeLock()

        if (!hasLocationPermission()) {
            stopServiceNow()
            return
        }

        // Clearing earlier registrations keeps a repeated start from adding this listener twice.
        runCatching { locationManager.removeUpdates(this) }
        // GPS asks for fixes every 1 s or 0.5 m; a disabled provider or a thrown exception counts
        // as not started.
        val gpsStarted = if (runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            runCatching {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1_000L,
                    0.5f,
                    this
                )
                true
            }.getOrDefault(false)
        } else {
            false
        }
        // Network updates, every 5 s or 5 m, are requested alongside GPS when available, so both
        // may deliver fixes.
        val networkStarted = if (runCatching { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
            runCatching {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5_000L,
                    5f,
                    this
                )
                true
            }.getOrDefault(false)
        } else {
            false
        }
        // With no provider running there is nothing to navigate by, so the service stops.
        if (!gpsStarted && !networkStarted) {
            stopServiceNow()
        }
    }

    override fun onLocationChanged(location: Location) {
        // Fixes with non-finite coordinates, no accuracy, or accuracy worse than 120 m are
        // ignored.
        if (!location.latitude.isFinite() || !location.longitude.isFinite()) return
        if (!location.hasAccuracy() || location.accuracy <= 0f || location.accuracy > 120f) return

        val previous = container.mobStateStore.state.value
        // Late fixes arriving after resolve cleared the store are dropped.
        if (!previous.active) return

        // The fix time is used when it is positive, otherwise the wall clock, so step timing
        // follows the fixes themselves.
        val now = location.time.takeIf { it > 0L } ?: System.currentTimeMillis()
        // Course comes from the device bearing when present, otherwise from the bearing between
        // the previous and current positions, otherwise it keeps the previous course, which may
        // still be null.
        val course = when {
            location.hasBearing() && location.bearing.isFinite() -> GeoUtils.normalizeBearing(location.bearing.toDouble())
            previous.currentLatitude != null && previous.currentLongitude != null ->
                GeoUtils.initialBearing(previous.currentLatitude, previous.currentLongitude, location.latitude, location.longitude)
            else -> previous.currentCourseDeg
        }
        // Speed stays null when the fix has none; negative values are raised to 0.
        val speed = if (location.hasSpeed() && location.speed.isFinite()) location.speed.toDouble().coerceAtLeast(0.0) else null
        val targetDistance = GeoUtils.distanceMeters(
            location.latitude,
            location.longitude,
            previous.targetLatitude,
            previous.targetLongitude
        )
        val targetBearing = GeoUtils.initialBearing(
            location.latitude,
            location.longitude,
            previous.targetLatitude,
            previous.targetLongitude
        )
        // The relative bearing is null until a course is known.
        val relative = course?.let { GeoUtils.signedAngleDifference(it, targetBearing) }
        // ETA needs at least 0.5 m/s: 100 m to the target at 2 m/s gives 50 s, while a slower or
        // unknown speed gives null.
        val eta = speed?.takeIf { it >= 0.5 }?.let { (targetDistance / it).toLong().coerceAtLeast(0L) }
        // Steps that are too long or imply an implausible speed are treated as position jumps and not counted.
        val traveled = if (
            previous.currentLatitude != null &&
            previous.currentLongitude != null &&
            previous.lastUpdateAt > 0L
        ) {
            val stepDistance = GeoUtils.distanceMeters(
                previous.currentLatitude,
                previous.currentLongitude,
                location.latitude,
                location.longitude
            )
            // Elapsed time is floored at 1 ms to avoid dividing by zero. For example, 30 m in 2 s
            // is 15 m/s and counts, while 100 m in 2 s (50 m/s) or any 300 m step adds 0.
            val elapsedS = (now - previous.lastUpdateAt).coerceAtLeast(1L).toDouble() / 1_000.0
            val impliedSpeed = stepDistance / elapsedS
            if (stepDistance <= 250.0 && impliedSpeed <= 35.0) stepDistance else 0.0
        } else {
            0.0
        }

        // Incident fields are copied from the previous state. The minimum distance starts at the
        // current distance when none exists yet, and return distance only grows by accepted steps.
        val updated = MobNavigationState(
            active = true,
            incidentId = previous.incidentId,
            voyageId = previous.voyageId,
            targetLatitude = previous.targetLatitude,
            targetLongitude = previous.targetLongitude,
            targetAccuracyM = previous.targetAccuracyM,
            startedAt = previous.startedAt,
            currentLatitude = location.latitude,
            currentLongitude = location.longitude,
            currentAccuracyM = location.accuracy.toDouble(),
            currentCourseDeg = course,
            currentSpeedMps = speed,
            distanceM = targetDistance,
            bearingToTargetDeg = targetBearing,
            relativeTurnDeg = relative,
            etaSeconds = eta,
            minimumDistanceM = minOf(previous.minimumDistanceM ?: targetDistance, targetDistance),
            returnDistanceM = previous.returnDistanceM + traveled,
            lastUpdateAt = now
        )
        // The store is updated first so observers and the notification see the same state.
        container.mobStateStore.updateNavigation(updated)
        startForeground(
            NotificationHelper.MOB_NOTIFICATION_ID,
            container.notificationHelper.mobNotification(updated)
        )
        // Progress writes are throttled by fix time: fixes at 0, 3 and 6 seconds save at 0 and 6.
        if (now - lastPersistAt >= 5_000L) {
            lastPersistAt = now
            scope.launch {
                container.sailingRepository.updateMobProgress(
                    updated.incidentId,
                    updated.minimumDistanceM,
                    updated.returnDistanceM
                )
            }
        }
    }

    /**
     * The state snapshot is taken before launching, so the outcome records the last known position
     * and distances.
     */
    private fun resolve(recovered: Boolean) {
        val state = container.mobStateStore.state.value
        if (!state.active) {
            stopServiceNow()
            return
        }
        scope.launch {
            // A failed write is swallowed so the store is still cleared and the service still
            // stops.
            runCatching {
                container.sailingRepository.resolveMob(
                    id = state.incidentId,
                    recovered = recovered,
                    latitude = state.currentLatitude,
                    longitude = state.currentLongitude,
                    minimumDistanceM = state.minimumDistanceM,
                    returnDistanceM = state.returnDistanceM,
                    note = if (recovered) "Zakończono z poziomu trybu alarmowego." else "Alarm anulowany przez użytkownika."
                )
            }
            container.mobStateStore.clear()
            stopServiceNow()
        }
    }

    /**
     * Only fine location is checked; the service stops without it even if coarse access is
     * granted.
     */
    private fun hasLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun acquireWakeLock() {
        // A held lock is not taken again, which keeps repeated startWatch calls from stacking
        // locks.
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(PowerManager::class.java)
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:mob"
        ).apply {
            // Without reference counting one release frees the lock; the 4-hour timeout
            // (14,400,000 ms) lets it lapse if release is never reached.
            setReferenceCounted(false)
            acquire(4 * 60 * 60 * 1_000L)
        }
    }

    /**
     * Shared teardown for every early exit: listeners, wake lock and notification are removed
     * before stopSelf.
     */
    private fun stopServiceNow() {
        runCatching { locationManager.removeUpdates(this) }
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        wakeLock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Repeats the release steps in case the service is destroyed without stopServiceNow, and
     * cancels any pending repository writes.
     */
    override fun onDestroy() {
        runCatching { locationManager.removeUpdates(this) }
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        wakeLock = null
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    /**
     * Provider changes are ignored; a provider turned off mid-incident does not stop the service.
     */
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    /**
     * Callers build start, cancel and recovered intents with these action names and extra keys.
     */
    companion object {
        const val ACTION_START = "pl.example.mojrejs.action.MOB_START"
        const val ACTION_CANCEL = "pl.example.mojrejs.action.MOB_CANCEL"
        const val ACTION_RECOVERED = "pl.example.mojrejs.action.MOB_RECOVERED"

        const val EXTRA_INCIDENT_ID = "incident_id"
        const val EXTRA_VOYAGE_ID = "voyage_id"
        const val EXTRA_TARGET_LATITUDE = "target_latitude"
        const val EXTRA_TARGET_LONGITUDE = "target_longitude"
        const val EXTRA_TARGET_ACCURACY = "target_accuracy"
        const val EXTRA_STARTED_AT = "started_at"
    }
}
