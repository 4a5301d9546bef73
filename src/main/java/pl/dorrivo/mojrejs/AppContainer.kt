/*
 * Builds the app's shared objects once from the application context and exposes them as fields.
 * Kotlin runs the property initializers top to bottom, so each object is created after the ones it
 * takes as arguments. The backup manager gets the same database, settings repository and photo
 * storage instances that the rest of the app uses. The weather repository combines the sailing and
 * settings repositories with two weather clients.
 */
package pl.dorrivo.mojrejs

import android.content.Context
import java.io.File
import pl.dorrivo.mojrejs.anchor.AnchorStateStore
import pl.dorrivo.mojrejs.data.local.SailingDatabase
import pl.dorrivo.mojrejs.data.map.OfflineMapRepository
import pl.dorrivo.mojrejs.data.repository.SailingRepository
import pl.dorrivo.mojrejs.data.repository.SettingsRepository
import pl.dorrivo.mojrejs.export.ExportManager
import pl.dorrivo.mojrejs.files.BackupManager
import pl.dorrivo.mojrejs.files.PhotoStorage
import pl.dorrivo.mojrejs.mob.MobStateStore
import pl.dorrivo.mojrejs.network.HttpJsonClient
import pl.dorrivo.mojrejs.notifications.NotificationHelper
import pl.dorrivo.mojrejs.weather.ImgwWarningsClient
import pl.dorrivo.mojrejs.weather.OpenMeteoClient
import pl.dorrivo.mojrejs.weather.WeatherRepository

class AppContainer(context: Context) {
    /**
     * The application context outlives any Activity, so none of these long-lived objects holds on
     * to a screen.
     */
    private val appContext = context.applicationContext
    /**
     * Declared before the database, so this call runs before SailingDatabase is constructed;
     * moving it below the next line would reverse that order.
     */
    val migrationBackup: File? = SailingDatabase.prepareAutomaticMigrationBackup(appContext)
    val database = SailingDatabase(appContext)
    val sailingRepository = SailingRepository(database)
    val settingsRepository = SettingsRepository(appContext)
    val anchorStateStore = AnchorStateStore(appContext)
    val mobStateStore = MobStateStore(appContext)
    val offlineMapRepository = OfflineMapRepository(appContext)
    val photoStorage = PhotoStorage(appContext)
    val exportManager = ExportManager(appContext)
    val backupManager = BackupManager(appContext, database, settingsRepository, photoStorage)
    val notificationHelper = NotificationHelper(appContext)
    /**
     * The two weather clients share this one private HTTP client, and only the weather repository
     * reaches them.
     */
    private val http = HttpJsonClient()
    private val openMeteoClient = OpenMeteoClient(http)
    private val imgwWarningsClient = ImgwWarningsClient(http)
    val weatherRepository = WeatherRepository(sailingRepository, settingsRepository, openMeteoClient, imgwWarningsClient)
}
