/*
 * Wraps SailingDatabase in suspend methods that switch to Dispatchers.IO, trim and validate input,
 * and then write under a single Mutex. After each locked write, refreshLocked rebuilds a
 * SailingState from the database and publishes it through state. Plain reads go through io without
 * the lock and never touch the published state. A voyage moves through startOrResumeVoyage, which
 * opens a stage; appendLocation, which stores filtered track points only while the voyage is
 * UNDERWAY; and moorVoyage or completeVoyage, which close the stage and first cancel any active
 * MOB alarm on that voyage. Writes that affect the track, events or MOB state also bump
 * activeTrackVersion.
 */
package pl.dorrivo.mojrejs.data.repository

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.dorrivo.mojrejs.data.local.SailingDatabase
import pl.dorrivo.mojrejs.domain.TrackPointFilter
import pl.dorrivo.mojrejs.model.AlertSource
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.BoatPhoto
import pl.dorrivo.mojrejs.model.ChecklistItem
import pl.dorrivo.mojrejs.model.CrewMember
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.ForecastHour
import pl.dorrivo.mojrejs.model.MobIncident
import pl.dorrivo.mojrejs.model.MobStatus
import pl.dorrivo.mojrejs.model.Stage
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.model.VoyageStatistics
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.model.Waypoint
import pl.dorrivo.mojrejs.model.WeatherAlert
import pl.dorrivo.mojrejs.model.WeatherSnapshot

/**
 * Central repository for app data. The database is the source of truth while
 * StateFlow provides a UI snapshot that is rebuilt after every change.
 */
class SailingRepository(private val db: SailingDatabase) {

    /**
     * Location fix as the caller supplies it. appendLocation converts it to the domain
     * LocationSample for TrackPointFilter, turning a null speed or bearing into Double.NaN.
     * Altitude stays nullable.
     */
    data class LocationSample(
        val recordedAt: Long,
        val latitude: Double,
        val longitude: Double,
        val altitudeM: Double?,
        val speedMps: Double?,
        val bearingDeg: Double?,
        val accuracyM: Double,
        val provider: String = ""
    )

    /**
     * Serialises every write together with the refreshLocked that follows it, so each published
     * snapshot matches a finished write. markAlertAsAnnounced and markMobAsAnnounced do not take
     * it.
     */
    private val mutex = Mutex()
    /**
     * Holds the last snapshot built by refreshLocked. Until initialize or refresh runs, it holds
     * the default SailingState().
     */
    private val mutableState = MutableStateFlow(SailingState())
    val state: StateFlow<SailingState> = mutableState.asStateFlow()

    /**
     * Loads the first snapshot. It takes the lock like any other refresh and also increments
     * activeTrackVersion.
     */
    suspend fun initialize() { refresh() }

    /**
     * Rebuilds the snapshot without writing anything. It passes incrementTrack = true, so
     * observers of activeTrackVersion reload the track.
     */
    suspend fun refresh() = withContext(Dispatchers.IO) { mutex.withLock { refreshLocked(incrementTrack = true) } }
    /**
     * These reads run on IO without the mutex or a refresh. They can run while another coroutine
     * is between its write and its refreshLocked.
     */
    suspend fun getBoat(id: Long): Boat? = io { db.getBoat(id) }
    suspend fun getBoatPhotos(id: Long): List<BoatPhoto> = io { db.getBoatPhotos(id) }
    suspend fun getVoyage(id: Long): Voyage? = io { db.getVoyage(id) }
    suspend fun getActiveVoyage(): Voyage? = io { db.getActiveVoyage() }
    suspend fun details(id: Long): VoyageDetails? = io { db.voyageDetails(id) }
    suspend fun getMob(id: Long): MobIncident? = io { db.getMob(id) }

    /**
     * Trimming and the blank-name require run before the lock, so invalid input throws
     * IllegalArgumentException without touching the database. A blank photoPath is stored as null.
     */
    suspend fun saveBoat(boat: Boat): Long = withContext(Dispatchers.IO) {
        val cleanBoat = boat.copy(
            name = boat.name.trim(),
            homePort = boat.homePort.trim(),
            photoPath = boat.photoPath?.takeIf { it.isNotBlank() }
        )
        require(cleanBoat.name.isNotBlank()) { "Podaj nazwę jachtu." }
        mutex.withLock {
            val id = db.upsertBoat(cleanBoat)
            // Boat changes do not affect the track, so activeTrackVersion is left as it is.
            refreshLocked(false)
            id
        }
    }

    suspend fun addBoatPhotos(boatId: Long, photoPaths: List<String>): List<Long> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The existing count is read inside the lock, so new photos continue the order. With 2
            // photos already stored, adding 3 paths gives sortOrder 2, 3 and 4. An empty list
            // inserts nothing but still refreshes.
            val base = db.getBoatPhotos(boatId).size
            val ids = photoPaths.mapIndexed { index, path ->
                db.insertBoatPhoto(
                    BoatPhoto(
                        boatId = boatId,
                        path = path,
                        sortOrder = base + index
                    )
                )
            }
            refreshLocked(false)
            ids
        }
    }

    suspend fun updateBoatPhoto(photo: BoatPhoto) = withContext(Dispatchers.IO) {
        mutex.withLock {
            db.updateBoatPhoto(photo)
            refreshLocked(false)
        }
    }

    suspend fun deleteBoatPhoto(id: Long): String? = withContext(Dispatchers.IO) {
        // also refreshes the state before returning the String? from db.deleteBoatPhoto to the
        // caller.
        mutex.withLock { db.deleteBoatPhoto(id).also { refreshLocked(false) } }
    }

    suspend fun deleteBoat(id: Long) = withContext(Dispatchers.IO) {
        mutex.withLock {
            db.deleteBoat(id)
            refreshLocked(false)
        }
    }

    /**
     * When crew is null, the stored crew is left unchanged. An empty list is passed to replaceCrew
     * as it is. Each member's voyageId is overwritten with the id from the upsert, so members of a
     * new voyage get the new row id.
     */
    suspend fun saveVoyage(voyage: Voyage, crew: List<CrewMember>? = null): Long = withContext(Dispatchers.IO) {
        val cleanVoyage = voyage.copy(
            title = voyage.title.trim(),
            startPort = voyage.startPort.trim(),
            endPort = voyage.endPort.trim(),
            notes = voyage.notes.trim()
        )
        require(cleanVoyage.title.isNotBlank()) { "Podaj nazwę rejsu." }
        // A missing plannedEnd is allowed, and an end equal to the start passes. Only an end
        // strictly before plannedStart throws.
        require(cleanVoyage.plannedEnd == null || cleanVoyage.plannedEnd >= cleanVoyage.plannedStart) { "Planowana data zakończenia nie może poprzedzać daty rozpoczęcia." }
        mutex.withLock {
            val id = db.upsertVoyage(cleanVoyage)
            // This runs after the upsert, because a new voyage only has its id once upsertVoyage
            // returns.
            crew?.let { members ->
                db.replaceCrew(
                    id,
                    members.map { it.copy(voyageId = id) }
                )
            }
            // Only a newly inserted voyage gets the default checklist.
            if (cleanVoyage.id == 0L) db.seedDefaultChecklist(id, cleanVoyage.boatId)
            refreshLocked(false)
            id
        }
    }

    suspend fun replaceCrew(voyageId: Long, crew: List<CrewMember>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Every member is given voyageId before the replace, whatever voyageId the caller's
            // objects carried.
            db.replaceCrew(
                voyageId,
                crew.map { it.copy(voyageId = voyageId) }
            )
            refreshLocked(false)
        }
    }

    suspend fun deleteVoyage(id: Long) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A voyage id that does not exist is a silent no-op. return@withContext leaves the
            // block, and withLock still releases the mutex.
            val voyage = db.getVoyage(id) ?: return@withContext
            // Deletion is refused while a GPS recording is active or while a MOB alarm on this
            // voyage is open. Both checks throw IllegalArgumentException.
            require(voyage.status != VoyageStatus.UNDERWAY) { "Najpierw zacumuj albo zakończ aktywny zapis GPS." }
            require(db.activeMob()?.voyageId != id) { "Najpierw zakończ aktywny alarm MOB." }
            db.deleteVoyage(id)
            refreshLocked(true)
        }
    }

    /**
     * Calling this on a voyage that is already UNDERWAY returns its open stage instead of opening
     * a second one. If the status says UNDERWAY but no stage is open, it throws
     * IllegalStateException.
     */
    suspend fun startOrResumeVoyage(voyageId: Long, place: String = ""): Stage = withContext(Dispatchers.IO) {
        mutex.withLock {
            val voyage = db.getVoyage(voyageId) ?: error("Nie znaleziono rejsu.")
            val stage = if (voyage.status == VoyageStatus.UNDERWAY) {
                db.getActiveStage(voyageId) ?: error("Rejs ma stan aktywny, ale nie ma otwartego etapu.")
            } else {
                // A voyage that is not underway starts a new stage.
                db.startStage(voyageId, place)
            }
            refreshLocked(true)
            stage
        }
    }

    suspend fun moorVoyage(voyageId: Long, place: String = "") = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The open MOB alarm on this voyage is cancelled first. The distances it records are
            // null for the minimum and 0.0 for the return, because no recovery took place.
            db.activeMob()?.takeIf { it.voyageId == voyageId }?.let { incident ->
                db.resolveMob(
                    id = incident.id,
                    status = MobStatus.CANCELLED,
                    resolvedAt = System.currentTimeMillis(),
                    latitude = null,
                    longitude = null,
                    minimumDistanceM = null,
                    returnDistanceM = 0.0,
                    notes = "Zamknięto automatycznie przy zacumowaniu."
                )
            }
            // finishVoyage = false only pauses the voyage. completeVoyage passes true.
            db.closeStage(voyageId, place = place, finishVoyage = false)
            // The voyage and its stages are read after closeStage, so the PORT event uses the
            // position and last stage as they are after closing. A missing voyage gives an event
            // without coordinates.
            val voyage = db.getVoyage(voyageId)
            val stage = db.getStages(voyageId).lastOrNull()
            db.insertEvent(
                VoyageEvent(
                    voyageId = voyageId,
                    stageId = stage?.id,
                    type = EventType.PORT,
                    title = if (place.isBlank()) "Zacumowanie / postój" else "Zacumowanie: $place",
                    notes = "Zapis śladu GPS został wstrzymany; monitoring pogody może działać nadal.",
                    latitude = voyage?.lastLatitude,
                    longitude = voyage?.lastLongitude
                )
            )
            refreshLocked(true)
        }
    }

    /**
     * Works like moorVoyage but passes finishVoyage = true and writes no PORT event of its own.
     */
    suspend fun completeVoyage(voyageId: Long, place: String = "") = withContext(Dispatchers.IO) {
        mutex.withLock {
            db.activeMob()?.takeIf { it.voyageId == voyageId }?.let { incident ->
                db.resolveMob(
                    id = incident.id,
                    status = MobStatus.CANCELLED,
                    resolvedAt = System.currentTimeMillis(),
                    latitude = null,
                    longitude = null,
                    minimumDistanceM = null,
                    returnDistanceM = 0.0,
                    notes = "Zamknięto automatycznie przy zakończeniu rejsu."
                )
            }
            db.closeStage(voyageId, place = place, finishVoyage = true)
            refreshLocked(true)
        }
    }

    /**
     * Returns false without writing when the voyage is missing or not UNDERWAY, when it has no
     * open stage, or when TrackPointFilter rejects the fix. It returns true only after a point is
     * stored and the state is refreshed.
     */
    suspend fun appendLocation(voyageId: Long, sample: LocationSample): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            val voyage = db.getVoyage(voyageId)
            if (voyage?.status != VoyageStatus.UNDERWAY) return@withContext false
            val stage = db.getActiveStage(voyageId) ?: return@withContext false
            // The previous point is looked up only within the open stage. The first fix of a new
            // stage is therefore filtered with last = null.
            val last = db.getLastTrackPoint(voyageId, stage.id)?.let {
                // The domain constructor is positional, with accuracy before speed, bearing and
                // altitude. This differs from the field order of this class, so the argument order
                // matters.
                pl.dorrivo.mojrejs.domain.LocationSample(
                    it.recordedAt,
                    it.latitude,
                    it.longitude,
                    it.accuracyM,
                    it.speedMps,
                    it.bearingDeg,
                    it.altitudeM
                )
            }
            val incoming = pl.dorrivo.mojrejs.domain.LocationSample(
                sample.recordedAt,
                sample.latitude,
                sample.longitude,
                sample.accuracyM,
                sample.speedMps ?: Double.NaN,
                sample.bearingDeg ?: Double.NaN,
                sample.altitudeM
            )
            // Stored values come from filtered.sample, and the segment length comes from
            // filtered.distanceFromPreviousM, which TrackPointFilter computes.
            val filtered = TrackPointFilter.accept(last, incoming) ?: return@withContext false
            db.appendTrackPoint(
                TrackPoint(
                    voyageId = voyageId,
                    stageId = stage.id,
                    recordedAt = filtered.sample.recordedAt,
                    latitude = filtered.sample.latitude,
                    longitude = filtered.sample.longitude,
                    accuracyM = filtered.sample.accuracyM,
                    speedMps = filtered.sample.speedMps,
                    bearingDeg = filtered.sample.bearingDeg,
                    altitudeM = filtered.sample.altitudeM,
                    distanceFromPreviousM = filtered.distanceFromPreviousM
                )
            )
            refreshLocked(true)
            true
        }
    }

    suspend fun addEvent(event: VoyageEvent, photoPaths: List<String> = emptyList()): Long = withContext(Dispatchers.IO) {
        val cleanEvent = event.copy(title = event.title.trim(), notes = event.notes.trim())
        require(cleanEvent.title.isNotBlank()) { "Podaj tytuł zdarzenia." }
        mutex.withLock {
            val id = db.insertEvent(cleanEvent)
            // Keeps at most MAX_EVENT_PHOTOS paths. Extra paths are dropped without error.
            val safePhotos = photoPaths.take(MAX_EVENT_PHOTOS)
            safePhotos.forEachIndexed { index, path ->
                db.insertPhoto(
                    EventPhoto(
                        eventId = id,
                        voyageId = cleanEvent.voyageId,
                        path = path,
                        latitude = cleanEvent.latitude,
                        longitude = cleanEvent.longitude,
                        sortOrder = index
                    )
                )
            }
            refreshLocked(true)
            id
        }
    }

    suspend fun updateEvent(event: VoyageEvent) = withContext(Dispatchers.IO) {
        // A whitespace-only title is rejected here. The stored title and notes are trimmed in the
        // copy below.
        require(event.title.isNotBlank()) { "Podaj tytuł zdarzenia." }
        mutex.withLock {
            db.updateEvent(event.copy(title = event.title.trim(), notes = event.notes.trim()))
            refreshLocked(true)
        }
    }

    suspend fun addPhotosToEvent(eventId: Long, voyageId: Long, paths: List<String>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val already = db.getEventPhotos(eventId).size
            // Only the remaining capacity is filled. With 28 photos stored and 5 paths given, 2
            // are inserted with sortOrder 28 and 29. coerceAtLeast(0) keeps take from receiving a
            // negative count.
            val available = (MAX_EVENT_PHOTOS - already).coerceAtLeast(0)
            paths.take(available).forEachIndexed { index, path ->
                db.insertPhoto(EventPhoto(eventId = eventId, voyageId = voyageId, path = path, sortOrder = already + index))
            }
            refreshLocked(true)
        }
    }

    suspend fun updatePhoto(photo: EventPhoto) = withContext(Dispatchers.IO) {
        mutex.withLock { db.updatePhoto(photo); refreshLocked(true) }
    }

    suspend fun deletePhoto(id: Long): String? = withContext(Dispatchers.IO) {
        mutex.withLock { db.deletePhoto(id).also { refreshLocked(true) } }
    }

    suspend fun deleteEvent(id: Long): List<String> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The paths are collected before the delete, so the caller can still remove the image
            // files afterwards.
            val paths = db.getEventPhotos(id).map { it.path }
            db.deleteEvent(id)
            refreshLocked(true)
            paths
        }
    }

    suspend fun saveWaypoint(waypoint: Waypoint): Long = withContext(Dispatchers.IO) {
        require(waypoint.name.isNotBlank()) { "Podaj nazwę celu." }
        // Both ranges are inclusive, so -90, 90, -180 and 180 are accepted. The name is checked
        // but not trimmed.
        require(waypoint.latitude in -90.0..90.0 && waypoint.longitude in -180.0..180.0) { "Nieprawidłowe współrzędne punktu." }
        mutex.withLock { db.upsertWaypoint(waypoint).also { refreshLocked(true) } }
    }

    suspend fun deleteWaypoint(id: Long) = withContext(Dispatchers.IO) {
        mutex.withLock { db.deleteWaypoint(id); refreshLocked(true) }
    }

    suspend fun clearActiveWaypoint(voyageId: Long?) = withContext(Dispatchers.IO) {
        mutex.withLock { db.clearActiveWaypoint(voyageId); refreshLocked(true) }
    }

    /**
     * Requires an UNDERWAY voyage and a stored track point. The most recent point from any stage
     * is used as the alarm position and supplies the incident's stageId.
     */
    suspend fun beginMob(voyageId: Long): MobIncident = withContext(Dispatchers.IO) {
        mutex.withLock {
            val voyage = db.getVoyage(voyageId) ?: error("Nie znaleziono aktywnego rejsu.")
            require(voyage.status == VoyageStatus.UNDERWAY) { "Alarm MOB można uruchomić podczas aktywnego etapu rejsu." }
            val lastPoint = db.getLastTrackPoint(voyageId) ?: error("Brak zapisanej pozycji GPS. Zaczekaj na prawidłowy sygnał GPS.")
            // The point must be at most 120,000 ms old. A point 90 s old passes, and one 150 s old
            // throws IllegalArgumentException.
            val age = System.currentTimeMillis() - lastPoint.recordedAt
            require(age <= 2 * 60 * 1000L) { "Ostatnia pozycja GPS jest starsza niż 2 minuty." }
            val incident = MobIncident(
                voyageId = voyageId,
                stageId = lastPoint.stageId,
                startedAt = System.currentTimeMillis(),
                targetLatitude = lastPoint.latitude,
                targetLongitude = lastPoint.longitude,
                targetAccuracyM = lastPoint.accuracyM,
                startCourseDeg = lastPoint.bearingDeg,
                startSpeedMps = lastPoint.speedMps
            )
            val id = db.beginMob(incident)
            db.insertEvent(
                VoyageEvent(
                    voyageId = voyageId,
                    stageId = lastPoint.stageId,
                    type = EventType.MOB,
                    title = "MOB — alarm uruchomiony",
                    notes = "Zapisano pozycję alarmową z dokładnością ±${lastPoint.accuracyM.toInt()} m.",
                    occurredAt = incident.startedAt,
                    latitude = lastPoint.latitude,
                    longitude = lastPoint.longitude
                )
            )
            refreshLocked(true)
            // The id is taken from db.beginMob, so the returned incident matches the stored row.
            incident.copy(id = id)
        }
    }

    suspend fun updateMobProgress(id: Long, minimumDistanceM: Double?, returnDistanceM: Double) = withContext(Dispatchers.IO) {
        // Progress updates do not bump activeTrackVersion.
        mutex.withLock { db.updateMobProgress(id, minimumDistanceM, returnDistanceM); refreshLocked(false) }
    }

    suspend fun resolveMob(
        id: Long,
        recovered: Boolean,
        latitude: Double?,
        longitude: Double?,
        minimumDistanceM: Double?,
        returnDistanceM: Double,
        note: String = ""
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // An unknown id throws IllegalStateException before anything is written.
            val incident = db.getMob(id) ?: error("Nie znaleziono alarmu MOB.")
            val status = if (recovered) MobStatus.RECOVERED else MobStatus.CANCELLED
            val now = System.currentTimeMillis()
            db.resolveMob(id, status, now, latitude, longitude, minimumDistanceM, returnDistanceM, note)
            db.insertEvent(
                VoyageEvent(
                    voyageId = incident.voyageId,
                    stageId = incident.stageId,
                    type = EventType.MOB,
                    title = if (recovered) "MOB — osoba podjęta" else "MOB — alarm anulowany",
                    notes = buildString {
                        append("Czas alarmu: ")
                        // Elapsed seconds are truncated and clamped at 0. With an alarm started
                        // 95,400 ms earlier and returnDistanceM = 42.7, the note reads "Czas
                        // alarmu: 95 s. Droga powrotna: 42 m.".
                        append(((now - incident.startedAt) / 1000).coerceAtLeast(0L))
                        append(" s.")
                        if (returnDistanceM > 0.0) append(" Droga powrotna: ").append(returnDistanceM.toInt()).append(" m.")
                        if (note.isNotBlank()) append(" ").append(note.trim())
                    },
                    occurredAt = now,
                    latitude = latitude,
                    longitude = longitude
                )
            )
            refreshLocked(true)
        }
    }

    suspend fun getChecklist(voyageId: Long): List<ChecklistItem> = io { db.getChecklist(voyageId) }

    suspend fun saveChecklistItem(item: ChecklistItem): Long = withContext(Dispatchers.IO) {
        require(item.label.isNotBlank()) { "Wpisz nazwę elementu listy." }
        mutex.withLock { db.upsertChecklistItem(item).also { refreshLocked(false) } }
    }

    suspend fun deleteChecklistItem(id: Long) = withContext(Dispatchers.IO) {
        mutex.withLock { db.deleteChecklistItem(id); refreshLocked(false) }
    }

    suspend fun saveWeather(snapshot: WeatherSnapshot, forecast: List<ForecastHour>, generatedAlerts: List<WeatherAlert>) =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                db.saveWeather(snapshot, forecast)
                // Only FORECAST-source alerts are replaced, so alerts saved by saveOfficialAlerts
                // stay in place.
                db.replaceActiveAlerts(setOf(AlertSource.FORECAST), generatedAlerts)
                refreshLocked(false)
            }
        }

    suspend fun saveOfficialAlerts(alerts: List<WeatherAlert>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Only IMGW-source alerts are replaced, so forecast-generated alerts stay in place.
            db.replaceActiveAlerts(setOf(AlertSource.IMGW), alerts)
            refreshLocked(false)
        }
    }

    /**
     * These write without the mutex and without a refresh. The announced flag reaches state only
     * at the next refreshLocked.
     */
    suspend fun markAlertAsAnnounced(id: String): Unit = withContext(Dispatchers.IO) { db.markAlertAsAnnounced(id) }
    suspend fun markMobAsAnnounced(id: Long): Unit = withContext(Dispatchers.IO) { db.markMobAsAnnounced(id) }

    /**
     * Pure calculation on the given details, with no database access and no locking. Start falls
     * back from actualStart to plannedStart. End falls back from actualEnd to the last track
     * point's time and then to now.
     */
    fun calculateStatistics(details: VoyageDetails): VoyageStatistics {
        val start = details.voyage.actualStart ?: details.voyage.plannedStart
        val end = details.voyage.actualEnd ?: details.track.lastOrNull()?.recordedAt ?: System.currentTimeMillis()
        // Wall time is clamped at 0, and moving time is capped at wall time, so stopped time never
        // goes negative.
        val wall = (end - start).coerceAtLeast(0L)
        val moving = details.voyage.movingDurationMs.coerceAtMost(wall)
        return VoyageStatistics(
            distanceM = details.voyage.totalDistanceM,
            movingDurationMs = moving,
            totalDurationMs = wall,
            stoppedDurationMs = (wall - moving).coerceAtLeast(0L),
            averageSpeedMps = if (moving > 0) details.voyage.totalDistanceM / (moving / 1000.0) else 0.0,
            maxSpeedMps = details.voyage.maxSpeedMps,
            stageCount = details.stages.size,
            eventCount = details.events.size,
            photoCount = details.photos.size,
            visitedPlaces = (details.stages.flatMap { listOf(it.startPlace, it.endPlace) } +
                details.events.filter { it.type == EventType.PORT || it.type == EventType.ANCHORAGE }.map { it.title })
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { it.lowercase(Locale.ROOT) }
                .size
        )
    }

    /**
     * Runs the block on IO without the mutex and without refreshing state.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Callers must hold mutex. The whole snapshot is reloaded from the database, and only
     * activeTrackVersion is carried over from the previous value, plus one when incrementTrack is
     * true.
     */
    private fun refreshLocked(incrementTrack: Boolean) {
        val older = mutableState.value
        mutableState.value = SailingState(
            boats = db.listBoats(),
            voyages = db.listVoyages(),
            activeVoyage = db.getActiveVoyage(),
            activeTrackVersion = older.activeTrackVersion + if (incrementTrack) 1 else 0,
            latestWeather = db.latestWeather(),
            forecast = db.forecast(),
            alerts = db.activeAlerts(),
            globalWaypoints = db.getWaypoints(null),
            activeMobIncident = db.activeMob(),
            loading = false
        )
    }

    companion object {
        /**
         * Per-event photo limit, enforced by addEvent through take and by addPhotosToEvent through
         * the remaining capacity.
         */
        const val MAX_EVENT_PHOTOS = 30
    }
}
