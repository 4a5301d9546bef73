/*
 * Runs a foreground service that records location fixes into a voyage while it is underway, and
 * stops once the voyage is moored or completed. Intents carry an action, a voyage id and a place.
 * Start saves the voyage as started or resumed on an IO coroutine, then registers location
 * listeners back on the main thread. Each fix is appended through the repository. An accepted fix
 * refreshes the notification and, at most every ten minutes, the weather. voyageId and
 * lastWeatherRefreshAt are shared between the main thread and IO coroutines.
 */
package pl.dorrivo.mojrejs.tracking

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import pl.dorrivo.mojrejs.AppContainer
import pl.dorrivo.mojrejs.SailingApplication
import pl.dorrivo.mojrejs.data.repository.SailingRepository
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.notifications.NotificationHelper

class TrackingService : Service(), LocationListener {

    private lateinit var repository: SailingRepository
    private lateinit var applicationContainer: AppContainer
    private lateinit var notifications: NotificationHelper
    private lateinit var locationManager: LocationManager
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and its other coroutines;
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lets IO coroutines hand work back to the main thread, where startTracking and listener
     * registration run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stays null until startTracking accepts an id. It is the fallback id for moor and complete,
     * and onLocationChanged drops fixes while it is null.
     */
    private var voyageId: Long? = null
    /**
     * Read and written only inside the synchronized block in onLocationChanged.
     */
    private var lastWeatherRefreshAt: Long = 0L

    override fun onCreate() {
        super.onCreate()
        val container = (application as SailingApplication).container
        applicationContainer = container
        repository = container.sailingRepository
        notifications = container.notificationHelper
        locationManager = getSystemService(LocationManager::class.java)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A missing extra gives -1, and any id of zero or below becomes null, so
                // startTracking stops the service.
                val startedVoyageId = intent.getLongExtra(EXTRA_VOYAGE_ID, -1L).takeIf { it > 0L }
                val place = intent.getStringExtra(EXTRA_PLACE).orEmpty()
                startTracking(startedVoyageId, place)
            }
            ACTION_MOOR -> scope.launch {
                // A missing or -1 id (the notification built before the first fix) falls back to
                // the voyage being tracked, or -1 if none, in which case handleMoor skips the
                // repository and only stops.
                val id = intent.getLongExtra(EXTRA_VOYAGE_ID, -1L).takeIf { it > 0L } ?: voyageId ?: -1L
                val place = intent.getStringExtra(EXTRA_PLACE).orEmpty()
                handleMoor(id, place)
            }
            ACTION_COMPLETE -> scope.launch {
                // The fallback applies only when the extra is absent; an id of zero or below
                // reaches handleComplete, which then only stops.
                val id = intent.getLongExtra(EXTRA_VOYAGE_ID, voyageId ?: -1L)
                val endPort = intent.getStringExtra(EXTRA_PLACE).orEmpty()
                handleComplete(id, endPort)
            }
            // Restarted without a known action: resume the voyage that is still underway, if any.
            else -> scope.launch {
                val active = repository.getActiveVoyage()
                if (active != null && active.status == VoyageStatus.UNDERWAY) {
                    // The empty place is passed on when resuming.
                    mainHandler.post { startTracking(active.id, "") }
                }
            }
        }
        // If the system recreates the service, the intent is null and control reaches the else
        // branch.
        return START_STICKY
    }

    private fun startTracking(id: Long?, place: String) {
        // Tracking is always started on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { startTracking(id, place) }
            return
        }
        if (id == null) {
            stopSelf()
            return
        }
        voyageId = id
        // Foreground state is entered before any early return below, with no voyage and no fix to
        // show yet.
        startForeground(NotificationHelper.TRACKING_NOTIFICATION_ID, notifications.trackingNotification(null, null))
        if (!hasLocationPermission()) {
            stopLocationAndSelf()
            return
        }
        scope.launch {
            runCatching { repository.startOrResumeVoyage(id, place) }
                .onSuccess {
                    mainHandler.post {
                        // If another start changed voyageId while the repository call ran, this
                        // stale result registers nothing.
                        if (voyageId == id) beginLocationUpdates()
                    }
                }
                .onFailure {
                    mainHandler.post { stopLocationAndSelf() }
                }
        }
    }

    private fun beginLocationUpdates() {
        if (!hasLocationPermission()) {
            stopLocationAndSelf()
            return
        }
        // Clears any earlier registration of this listener before registering again.
        runCatching { locationManager.removeUpdates(this) }
        var registered = false
        // GPS reports every 5,000 ms or 3 m, and network every 15,000 ms or 15 m; both can be
        // active. For example, with GPS disabled and the network request throwing, registered
        // stays false and the service stops.
        if (runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            registered = runCatching {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 3f, this)
            }.isSuccess
        }
        if (runCatching { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
            registered = runCatching {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15_000L, 15f, this)
            }.isSuccess || registered
        }
        if (!registered) stopLocationAndSelf()
    }

    private fun hasLocationPermission(): Boolean {
        // Only fine location counts; a coarse-only grant is treated as no permission.
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onLocationChanged(location: Location) {
        val id = voyageId ?: return
        scope.launch {
            val accepted = repository.appendLocation(
                voyageId = id,
                sample = SailingRepository.LocationSample(
                    recordedAt = location.time.takeIf { it > 0 } ?: System.currentTimeMillis(),
                    latitude = location.latitude,
                    longitude = location.longitude,
                    altitudeM = if (location.hasAltitude()) location.altitude else null,
                    speedMps = if (location.hasSpeed()) location.speed.toDouble() else null,
                    bearingDeg = if (location.hasBearing()) location.bearing.toDouble() else null,
                    accuracyM = location.accuracy.toDouble(),
                    provider = location.provider.orEmpty()
                )
            )
            // A rejected sample skips both the notification update and the weather check.
            if (!accepted) return@launch

            val details = repository.details(id)
            if (details != null) {
                // Reusing TRACKING_NOTIFICATION_ID replaces the tracking notification instead of
                // adding a second one.
                startForeground(
                    NotificationHelper.TRACKING_NOTIFICATION_ID,
                    notifications.trackingNotification(details.voyage, details.track.lastOrNull())
                )
            }

            val now = System.currentTimeMillis()
            // Weather refreshes at most every 600,000 ms (10 min). The first accepted sample
            // always refreshes because the last refresh time starts at 0. The check and the stamp
            // are one step, so fixes handled at once on two threads refresh only once.
            val due = synchronized(this@TrackingService) {
                (now - lastWeatherRefreshAt >= WEATHER_REFRESH_INTERVAL_MS).also { if (it) lastWeatherRefreshAt = now }
            }
            if (due) {
                // Failures are swallowed, and the stamp is already set. For example, with last=0
                // and now=1,000,000 the refresh is due; a fix at 1,300,000 is 300,000 ms later,
                // below 600,000, so it waits.
                runCatching {
                    val snapshot = applicationContainer.weatherRepository.refresh(location.latitude, location.longitude)
                    // A non-null result from notifyWeather is passed to markAlertAsAnnounced.
                    notifications.notifyWeather(snapshot, applicationContainer.settingsRepository.state.value.safety)
                        ?.let { repository.markAlertAsAnnounced(it) }
                }
            }
        }
    }

    /**
     * Provider changes are ignored, so listeners are not registered again when a provider is
     * turned back on.
     */
    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit

    @Deprecated("Deprecated in Android")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    private suspend fun handleMoor(id: Long, place: String) {
        // A failed repository update leaves the voyage underway, so tracking and its notification
        // go on; otherwise the service stops.
        if (id > 0 && runCatching { repository.moorVoyage(id, place) }.isFailure) return
        stopLocationAndSelf()
    }

    private suspend fun handleComplete(id: Long, endPort: String) {
        // Same rule as handleMoor: a failed completion keeps tracking going, and an id of zero or
        // below only stops.
        if (id > 0 && runCatching { repository.completeVoyage(id, endPort) }.isFailure) return
        stopLocationAndSelf()
    }

    private fun stopLocationAndSelf() {
        // runCatching keeps a throwing removeUpdates from blocking the two steps after it.
        runCatching { locationManager.removeUpdates(this) }
        // STOP_FOREGROUND_REMOVE also dismisses the tracking notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        runCatching { locationManager.removeUpdates(this) }
        // Cancels pending appends and weather refreshes together with the service.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * The action and extra names must match the intents that start this service.
         */
        const val ACTION_START = "pl.dorrivo.mojrejs.action.START_TRACKING"
        const val ACTION_MOOR = "pl.dorrivo.mojrejs.action.MOOR"
        const val ACTION_COMPLETE = "pl.dorrivo.mojrejs.action.COMPLETE"
        const val EXTRA_VOYAGE_ID = "voyage_id"
        const val EXTRA_PLACE = "place"
        /**
         * 600,000 ms.
         */
        private const val WEATHER_REFRESH_INTERVAL_MS = 10 * 60 * 1000L
    }
}
