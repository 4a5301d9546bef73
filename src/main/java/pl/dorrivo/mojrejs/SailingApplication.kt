/*
 * On process start, initializes MapLibre, builds the AppContainer, starts repository
 * initialization in the background and schedules weather sync with WorkManager.
 */
package pl.dorrivo.mojrejs

import android.app.Application
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import pl.dorrivo.mojrejs.worker.WeatherSyncWorker

class SailingApplication : Application() {
    /**
     * Reading this before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others in this scope. The
     * scope lasts as long as the process.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        MapLibre.getInstance(this)
        container = AppContainer(this)
        // onCreate does not wait for initialize, so other code can use the repository before it
        // has finished.
        applicationScope.launch {
            container.sailingRepository.initialize()
        }
        scheduleWeatherSync()
    }

    private fun scheduleWeatherSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Fifteen minutes is the shortest repeat interval WorkManager allows, and the job runs
        // only while a network is connected.
        val request = PeriodicWorkRequest.Builder(WeatherSyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()
        // Every launch enqueues under the same unique name, and UPDATE changes the existing job
        // instead of adding another one.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "weather-sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}
