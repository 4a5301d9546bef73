/*
 * Exposes the app's shared state flows from the container and runs user actions against the
 * repositories, file storage and controllers. Most writes go through launchAction, which publishes
 * a busy ActionState with a label and then replaces it with a result message or an error text.
 * Actions that take photos import the files first, then write to the repository, and delete the
 * new files if the write throws anything other than a cancellation. Tracking, MOB resolution,
 * anchor watch and offline map calls go straight to their controllers or repository with no busy
 * state. Exports and full backups are built on the IO dispatcher and handed to a share chooser.
 */
package pl.dorrivo.mojrejs.ui

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.dorrivo.mojrejs.SailingApplication
import pl.dorrivo.mojrejs.anchor.AnchorWatchController
import pl.dorrivo.mojrejs.data.map.OfflineMapPreset
import pl.dorrivo.mojrejs.data.map.OfflineMapsState
import pl.dorrivo.mojrejs.data.repository.SailingRepository
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.files.BackupManager
import pl.dorrivo.mojrejs.mob.MobController
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.BoatPhoto
import pl.dorrivo.mojrejs.model.ChecklistItem
import pl.dorrivo.mojrejs.model.CrewMember
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.model.SafetyProfile
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.model.Waypoint
import pl.dorrivo.mojrejs.tracking.TrackingController

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the application object is not a SailingApplication.
     */
    private val app = application as SailingApplication
    internal val container = app.container

    /**
     * Each flow is read from the container once, at construction, so the UI observes the stores'
     * own state objects.
     */
    val sailingState: StateFlow<SailingState> = container.sailingRepository.state
    val settings: StateFlow<AppSettings> = container.settingsRepository.state
    val anchorState: StateFlow<AnchorState> = container.anchorStateStore.state
    val mobState: StateFlow<MobNavigationState> = container.mobStateStore.state
    val offlineMapsState: StateFlow<OfflineMapsState> = container.offlineMapRepository.state
    /**
     * These two are getters, so each access reads the container again instead of caching a value.
     */
    val offlinePresets: List<OfflineMapPreset> get() = container.offlineMapRepository.presets
    val migrationBackup: File? get() = container.migrationBackup

    /**
     * Holds one ActionState at a time; a new action overwrites any message or error that has not
     * yet been shown.
     */
    private val _action = MutableStateFlow(ActionState())
    val action: StateFlow<ActionState> = _action.asStateFlow()

    /**
     * Returning null leaves the finished state with no message, only the busy flag cleared.
     */
    fun refresh() = launchAction("Odświeżanie danych") {
        container.sailingRepository.refresh()
        null
    }

    fun saveBoat(boat: Boat, selectedPrimaryPhoto: Uri?, galleryUris: List<Uri> = emptyList(), onDone: (Long) -> Unit = {}) =
        launchAction("Zapisywanie łodzi") {
            // With no new pick, the boat keeps its existing photoPath and nothing is imported.
            val primaryPath = selectedPrimaryPhoto
                ?.let { container.photoStorage.importUri(it, 10) }
                ?: boat.photoPath
            // Gallery files are imported before the database write so the catch block below can
            // remove them if the write fails.
            val galleryPaths = container.photoStorage.importAll(galleryUris, 20)
            try {
                val id = container.sailingRepository.saveBoat(
                    boat.copy(photoPath = primaryPath),
                )
                container.sailingRepository.addBoatPhotos(id, galleryPaths)
                // The old primary file is removed only after the boat and its gallery rows are
                // saved, so a failed save never leaves the boat pointing at a deleted file.
                if (selectedPrimaryPhoto != null) container.photoStorage.delete(boat.photoPath)
                withContext(Dispatchers.Main) { onDone(id) }
                // With 3 gallery paths the message reports 3 photos; with none, the shorter text
                // is used.
                if (galleryPaths.isEmpty()) "Profil łodzi został zapisany."
                else "Profil łodzi i ${galleryPaths.size} zdjęć zostały zapisane."
            } catch (error: Throwable) {
                // A cancellation may come after the save committed, when the boat points at the
                // new files, so they stay.
                if (error is CancellationException) throw error
                // Only a newly imported primary is removed; with no new pick, primaryPath is still
                // the boat's existing file and must stay.
                if (selectedPrimaryPhoto != null) container.photoStorage.delete(primaryPath)
                galleryPaths.forEach(container.photoStorage::delete)
                throw error
            }
        }

    fun addBoatGallery(boatId: Long, uris: List<Uri>) = launchAction("Dodawanie zdjęć łodzi") {
        val paths = container.photoStorage.importAll(uris, 20)
        try {
            container.sailingRepository.addBoatPhotos(boatId, paths)
            "Dodano ${paths.size} zdjęć łodzi."
        }
        catch (error: Throwable) {
            // As in saveBoat, a cancellation after the commit keeps the stored files.
            if (error is CancellationException) throw error
            // The rows were not added, so the just-imported files have no owner and are removed.
            paths.forEach(container.photoStorage::delete)
            throw error
        }
    }

    fun updateBoatPhoto(photo: BoatPhoto) = launchAction("Zapisywanie opisu zdjęcia") {
        container.sailingRepository.updateBoatPhoto(photo)
        "Opis zdjęcia został zapisany."
    }

    fun deleteBoatPhoto(photo: BoatPhoto) = launchAction("Usuwanie zdjęcia") {
        // deleteBoatPhoto returns the stored path, which is removed from storage after the row is
        // gone.
        container.photoStorage.delete(container.sailingRepository.deleteBoatPhoto(photo.id))
        "Zdjęcie łodzi zostało usunięte."
    }

    fun deleteBoat(id: Long, onDone: () -> Unit = {}) = launchAction("Usuwanie łodzi") {
        // The boat and its photo list are read before deleteBoat so their file paths are still
        // known once the rows are removed; a missing boat passes a null path to delete.
        val boat = container.sailingRepository.getBoat(id)
        val paths = container.sailingRepository.getBoatPhotos(id)
        container.sailingRepository.deleteBoat(id)
        container.photoStorage.delete(boat?.photoPath)
        paths.forEach { container.photoStorage.delete(it.path) }
        withContext(Dispatchers.Main) { onDone() }
        "Łódź została usunięta."
    }

    fun saveVoyage(voyage: Voyage, selectedCover: Uri?, crew: List<CrewMember> = emptyList(), onDone: (Long) -> Unit = {}) =
        launchAction("Zapisywanie rejsu") {
            // An id of 0 means a new voyage with no previous cover; otherwise the old record is
            // read so its cover file can be removed after replacement.
            val old = if (voyage.id == 0L) null else container.sailingRepository.details(voyage.id)?.voyage
            val cover = selectedCover?.let { container.photoStorage.importUri(it, 10) }
                ?: voyage.coverPhotoPath
            try {
                val voyageId = container.sailingRepository.saveVoyage(voyage.copy(coverPhotoPath = cover))
                container.sailingRepository.replaceCrew(voyageId, crew)
                // onDone runs before the old cover is deleted and without switching dispatcher.
                onDone(voyageId)
                // The previous cover is removed only when a new one was picked and both the voyage
                // and crew writes succeeded.
                if (selectedCover != null) old?.coverPhotoPath?.let(container.photoStorage::delete)
                "Rejs oraz ${crew.size} osób załogi zostały zapisane."
            } catch (error: Throwable) {
                // As in saveBoat, a cancellation after the commit keeps the stored cover.
                if (error is CancellationException) throw error
                // As with the boat primary photo, an unchanged coverPhotoPath is never deleted
                // here.
                if (selectedCover != null) container.photoStorage.delete(cover)
                throw error
            }
        }

    fun replaceCrew(voyageId: Long, crew: List<CrewMember>) = launchAction("Zapisywanie załogi") {
        container.sailingRepository.replaceCrew(voyageId, crew)
        "Lista załogi została zapisana."
    }

    fun deleteVoyage(id: Long, onDone: () -> Unit = {}) = launchAction("Usuwanie rejsu") {
        // Details are read first so the cover and photo paths survive the row deletion.
        val details = container.sailingRepository.details(id)
        container.sailingRepository.deleteVoyage(id)
        container.photoStorage.delete(details?.voyage?.coverPhotoPath)
        details?.photos?.forEach { container.photoStorage.delete(it.path) }
        withContext(Dispatchers.Main) { onDone() }
        "Rejs i jego lokalne fotografie zostały usunięte."
    }

    fun saveEvent(event: VoyageEvent, photoUris: List<Uri>, onDone: () -> Unit = {}) =
        launchAction("Zapisywanie wpisu w dzienniku") {
            // Imports at most SailingRepository.MAX_EVENT_PHOTOS files from the picked URIs.
            val paths = container.photoStorage.importAll(photoUris, SailingRepository.MAX_EVENT_PHOTOS)
            try {
                // An id of 0 creates the event together with its photos; an existing event is
                // updated and new photos are attached only if any were imported.
                if (event.id == 0L) container.sailingRepository.addEvent(event, paths)
                else {
                    container.sailingRepository.updateEvent(event)
                    if (paths.isNotEmpty()) container.sailingRepository.addPhotosToEvent(event.id, event.voyageId, paths)
                }
                withContext(Dispatchers.Main) { onDone() }
                "Wpis w dzienniku został zapisany."
            } catch (error: Throwable) {
                // As in saveBoat, a cancellation after the commit keeps the stored photos.
                if (error is CancellationException) throw error
                paths.forEach(container.photoStorage::delete)
                throw error
            }
        }

    fun deleteEvent(eventId: Long, onDone: () -> Unit = {}) = launchAction("Usuwanie wpisu") {
        // deleteEvent returns the paths of the event's photos, each of which is then removed from
        // storage.
        container.sailingRepository.deleteEvent(eventId).forEach { container.photoStorage.delete(it) }
        withContext(Dispatchers.Main) { onDone() }
        "Wpis został usunięty."
    }

    fun updateEventPhoto(photo: EventPhoto) = launchAction("Zapisywanie zdjęcia") {
        container.sailingRepository.updatePhoto(photo)
        "Dane zdjęcia zostały zapisane."
    }

    fun setVoyageCover(voyageId: Long, photo: EventPhoto) = launchAction("Ustawianie okładki") {
        val details = container.sailingRepository.details(voyageId)
            ?: error("Nie znaleziono rejsu.")
        // Only photos whose isCover flag differs from the target are written; with photo 1 as
        // cover and photo 3 chosen, photo 1 is set false, photo 3 true, and photo 2 is left
        // untouched.
        details.photos.forEach { item ->
            if (item.isCover != (item.id == photo.id)) {
                container.sailingRepository.updatePhoto(item.copy(isCover = item.id == photo.id))
            }
        }
        // The voyage's coverPhotoPath is set to the chosen photo's path so the voyage and the
        // photo flags agree.
        container.sailingRepository.saveVoyage(
            details.voyage.copy(coverPhotoPath = photo.path),
        )
        "Zdjęcie zostało ustawione jako okładka rejsu."
    }

    fun deleteEventPhoto(photo: EventPhoto) = launchAction("Usuwanie zdjęcia") {
        container.photoStorage.delete(container.sailingRepository.deletePhoto(photo.id))
        "Zdjęcie zostało usunięte."
    }

    /**
     * These tracking calls bypass launchAction, so they publish no busy state or message.
     */
    fun startVoyage(voyageId: Long, place: String = "") = TrackingController.start(app, voyageId, place)

    fun moorVoyage(voyageId: Long, place: String = "") = TrackingController.moor(app, voyageId, place)

    fun finishVoyage(voyageId: Long, place: String = "") = TrackingController.finish(app, voyageId, place)

    fun startMob(onStarted: () -> Unit = {}) = launchAction("Uruchamianie trybu MOB") {
        // Without an active voyage, error() throws and launchAction shows the text as the action
        // error.
        val voyageId = container.sailingRepository.state.value.activeVoyage?.id
            ?: error("Brak aktywnego rejsu.")
        // The incident returned by beginMob is what MobController.start receives.
        val incident = container.sailingRepository.beginMob(voyageId)
        MobController.start(app, incident)
        withContext(Dispatchers.Main) { onStarted() }
        "MOB aktywny — prowadzenie uruchomione."
    }

    /**
     * true marks the person as recovered; false cancels MOB mode.
     */
    fun resolveMob(recovered: Boolean) =
        if (recovered) MobController.recovered(app) else MobController.cancel(app)

    fun startAnchor(latitude: Double, longitude: Double, radiusM: Double, graceSeconds: Int = 30) =
        AnchorWatchController.start(app, latitude, longitude, radiusM, graceSeconds)

    fun stopAnchor() = AnchorWatchController.stop(app)

    fun saveWaypoint(waypoint: Waypoint, onDone: (Long) -> Unit = {}) =
        launchAction("Zapisywanie punktu") {
            val id = container.sailingRepository.saveWaypoint(waypoint)
            withContext(Dispatchers.Main) { onDone(id) }
            "Punkt został zapisany."
        }

    fun deleteWaypoint(id: Long) = launchAction("Usuwanie punktu") {
        container.sailingRepository.deleteWaypoint(id)
        "Punkt został usunięty."
    }

    fun clearActiveWaypoint(voyageId: Long?) = launchAction("Wyłączanie prowadzenia") {
        container.sailingRepository.clearActiveWaypoint(voyageId)
        "Prowadzenie do punktu zostało wyłączone."
    }

    fun saveChecklistItem(item: ChecklistItem, onDone: () -> Unit = {}) = launchAction("Zapisywanie checklisty") {
        // updatedAt is stamped with the current time here, replacing any value the caller set.
        container.sailingRepository.saveChecklistItem(item.copy(updatedAt = System.currentTimeMillis()))
        onDone()
        null
    }

    fun deleteChecklistItem(id: Long, onDone: () -> Unit = {}) = launchAction("Usuwanie pozycji") {
        container.sailingRepository.deleteChecklistItem(id)
        // onDone is called in the coroutine's own context, without a switch to the main
        // dispatcher.
        onDone()
        "Pozycja została usunięta."
    }

    fun refreshWeather() = launchAction("Aktualizowanie pogody") {
        val currentState = container.sailingRepository.state.value
        val active = currentState.activeVoyage
        val latest = currentState.latestWeather
        // Position is chosen in order: the active voyage's last fix, then the latest weather
        // record, then the fixed fallback pair.
        val latitude = active?.lastLatitude ?: latest?.latitude ?: 53.87
        val longitude = active?.lastLongitude ?: latest?.longitude ?: 21.60
        // Only a non-null value returned by notifyWeather is passed to markAlertAsAnnounced.
        container.weatherRepository.refresh(latitude, longitude).let { alerts ->
            container.notificationHelper.notifyWeather(
                alerts,
                settings.value.safety,
            )?.let { container.sailingRepository.markAlertAsAnnounced(it) }
        }
        "Pogoda została zaktualizowana."
    }

    /**
     * Runs synchronously and sets the message directly, with no busy state.
     */
    fun updateSettings(value: AppSettings) {
        container.settingsRepository.update(value)
        _action.value = ActionState(message = "Ustawienia zostały zapisane.")
    }

    fun applySafetyProfile(profile: SafetyProfile) {
        container.settingsRepository.applySafetyProfile(profile)
        _action.value = ActionState(message = "Zastosowano profil bezpieczeństwa.")
    }

    fun downloadOfflineMap(key: String) {
        // When the Wi-Fi-only setting is on and the network is not unmetered, an error is
        // published and the download is never started.
        if (settings.value.ui.mapOfflineWifiOnly && !isUnmeteredMapNetwork()) {
            _action.value = ActionState(
                error = "Pobieranie map offline jest ustawione tylko dla Wi-Fi. " +
                    "Połącz telefon z Wi-Fi albo wyłącz to ograniczenie w ustawieniach.",
            )
            return
        }
        container.offlineMapRepository.download(key)
    }

    fun pauseOfflineMap(id: Long) = container.offlineMapRepository.pauseOrResume(id)

    fun deleteOfflineMap(id: Long) = container.offlineMapRepository.delete(id)

    fun refreshOfflineMaps() = container.offlineMapRepository.refresh()

    fun export(voyageId: Long, type: ExportType) = launchAction("Przygotowywanie eksportu") {
        val details = container.sailingRepository.details(voyageId)
            ?: error("Nie znaleziono rejsu.")
        // UI settings are read once, before the IO work, so the export uses one consistent
        // snapshot.
        val ui = settings.value.ui
        val artifact = withContext(Dispatchers.IO) { exportArtifact(type, details, ui) }
        // share runs after withContext returns, back in the viewModelScope context.
        share(artifact.file, artifact.mimeType, artifact.label)
        "Przygotowano: ${artifact.label}."
    }

    fun createFullBackup() = launchAction("Tworzenie pełnej kopii danych") {
        val artifact = withContext(Dispatchers.IO) { container.backupManager.createFullBackup() }
        // The artifact's photo count and formatted size go into the result message.
        share(artifact.file, "application/zip", "pełna kopia aplikacji")
        "Utworzono kopię ${artifact.photoCount} zdjęć " +
            "(${formatBytes(artifact.sizeBytes)})."
    }

    fun inspectBackup(uri: Uri, callback: (Result<BackupManager.BackupInspection>) -> Unit) {
        // Does not touch the action state; runCatching wraps success or failure in a Result that
        // the callback receives on the main dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { container.backupManager.inspect(uri) }
            withContext(Dispatchers.Main) { callback(result) }
        }
    }

    fun restoreBackup(uri: Uri, onDone: () -> Unit = {}) =
        launchAction("Przywracanie kopii danych") {
            val currentState = container.sailingRepository.state.value
            // Restore is refused while underway, during MOB or with the anchor alarm on; require
            // throws IllegalArgumentException, whose message launchAction shows.
            require(currentState.activeVoyage?.status != VoyageStatus.UNDERWAY) {
                "Najpierw zacumuj albo zakończ aktywny rejs."
            }
            require(!container.mobStateStore.state.value.active) { "Najpierw zakończ tryb MOB." }
            require(!container.anchorStateStore.state.value.enabled) {
                "Najpierw wyłącz alarm kotwiczny."
            }
            val inspection = withContext(Dispatchers.IO) {
                container.backupManager.restore(uri)
            }
            // Refresh after restore so the state flows reflect the restored data.
            container.sailingRepository.refresh()
            withContext(Dispatchers.Main) { onDone() }
            "Przywrócono kopię z wersji ${inspection.appVersion}; " +
                "zdjęcia: ${inspection.photoCount}."
        }

    fun details(voyageId: Long, callback: (VoyageDetails?) -> Unit) {
        // Delivers the result by callback with no busy state; the callback may receive null if the
        // voyage is not found.
        viewModelScope.launch { callback(container.sailingRepository.details(voyageId)) }
    }

    fun getBoatPhotos(boatId: Long, callback: (List<BoatPhoto>) -> Unit) {
        viewModelScope.launch { callback(container.sailingRepository.getBoatPhotos(boatId)) }
    }

    /**
     * Resets to an idle ActionState with no label, message or error.
     */
    fun clearMessage() { _action.value = ActionState() }

    private fun share(file: File, mimeType: String, label: String) {
        // The authority is the package name plus ".files" and must match the FileProvider
        // authority the app declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file)
        // NEW_TASK is needed because the activity is started from the Application context; the
        // read grant lets the receiving app open the content URI.
        val intent = Intent(Intent.ACTION_SEND).apply { type = mimeType; putExtra(Intent.EXTRA_STREAM, uri); putExtra(Intent.EXTRA_SUBJECT, file.name); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        app.startActivity(Intent.createChooser(intent, "Udostępnij: $label").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Every action run through here sets busy with its label, runs the block, then stores the
     * returned message, which may be null, or the error's message, falling back to a generic text
     * when the error has none.
     */
    private fun launchAction(label: String, block: suspend () -> String?) {
        viewModelScope.launch {
            _action.value = ActionState(busy = true, label = label)
            try {
                val message = block()
                _action.value = ActionState(message = message)
            } catch (error: Throwable) {
                _action.value = ActionState(
                    error = error.message ?: "Wystąpił nieoczekiwany błąd.",
                )
            }
        }
    }

    private fun isUnmeteredMapNetwork(): Boolean {
        // A missing manager, network or capabilities object counts as metered, so Wi-Fi-only mode
        // blocks the download.
        val manager = app.getSystemService(ConnectivityManager::class.java)
            ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        // Wi-Fi or Ethernet transport, or a not-metered capability on any transport, counts as
        // allowed.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * Thresholds are 1024³ and 1024² bytes; 1_572_864 bytes gives 1.5 MB and 2048 bytes gives 2
     * kB. String.format uses the default locale, so the decimal separator may be a comma.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_073_741_824L -> String.format("%.1f GB", bytes / 1_073_741_824.0)
        bytes >= 1_048_576L -> String.format("%.1f MB", bytes / 1_048_576.0)
        else -> String.format("%.0f kB", bytes / 1024.0)
    }
}
