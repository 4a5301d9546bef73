package pl.dorrivo.mojrejs.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pl.dorrivo.mojrejs.model.Waypoint

suspend fun SailingRepository.saveWaypoint(waypoint: Waypoint): Long =
    withContext(Dispatchers.IO) {
        require(waypoint.name.isNotBlank()) { "Nazwa punktu jest wymagana." }
        // Both bounds are inclusive. NaN fails the range check and is rejected.
        require(
            waypoint.latitude in -90.0..90.0 &&
                waypoint.longitude in -180.0..180.0
        ) { "Nieprawidłowe współrzędne punktu." }
        // Validation runs before locking, so bad input never reaches the database.
        mutex.withLock {
            val waypointId = db.upsertWaypoint(waypoint)
            refreshLocked(refreshAll = false)
            waypointId
        }
    }
