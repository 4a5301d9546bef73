package pl.dorrivo.mojrejs.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pl.dorrivo.mojrejs.model.Boat

suspend fun SailingRepository.saveBoat(boat: Boat): Long =
    withContext(Dispatchers.IO) {
        require(boat.name.isNotBlank()) { "Nazwa łodzi jest wymagana." }
        // The write and the refresh happen under one lock hold, so the refresh sees this boat.
        mutex.withLock {
            val boatId = db.upsertBoat(boat)
            refreshLocked(refreshAll = false)
            boatId
        }
    }
