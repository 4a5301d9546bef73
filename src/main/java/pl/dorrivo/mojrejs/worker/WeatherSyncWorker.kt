package pl.dorrivo.mojrejs.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import pl.dorrivo.mojrejs.SailingApplication
import pl.dorrivo.mojrejs.model.VoyageStatus

/**
 * The periodic weather refresh that SailingApplication schedules as "weather-sync". It picks the
 * position as MainViewModel.refreshWeather does; the active voyage is read from the database,
 * since the repository's state may not be loaded yet.
 */
class WeatherSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as SailingApplication).container
        val active = container.sailingRepository.getActiveVoyage()
        // "Czuwanie także na postoju": a moored voyage is watched only when the setting is on.
        if (active?.status == VoyageStatus.MOORED && !container.settingsRepository.state.value.safety.monitorWhileMoored) return Result.success()
        val latest = container.sailingRepository.state.value.latestWeather
        val latitude = active?.lastLatitude ?: latest?.latitude ?: 53.87
        val longitude = active?.lastLongitude ?: latest?.longitude ?: 21.60
        return try {
            val alerts = container.weatherRepository.refresh(latitude, longitude)
            container.notificationHelper.notifyWeather(alerts, container.settingsRepository.state.value.safety)
                ?.let { container.sailingRepository.markAlertAsAnnounced(it) }
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }
}
