package pl.dorrivo.mojrejs.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.VoyageEvent

suspend fun SailingRepository.addEvent(event: VoyageEvent, photoPaths: List<String>): Long =
    withContext(Dispatchers.IO) {
        // Blank titles throw IllegalArgumentException before locking, so nothing is written.
        require(event.title.isNotBlank()) { "Nazwa zdarzenia jest wymagana." }
        mutex.withLock {
            val eventId = db.insertEvent(event)
            // Only the first 30 paths are stored and extras are silently dropped. Each photo takes
            // the event's voyage, its coordinates, and its list index as its order.
            photoPaths.take(30).forEachIndexed { index, path ->
                db.insertPhoto(
                    EventPhoto(
                        eventId = eventId,
                        voyageId = event.voyageId,
                        uri = path,
                        latitude = event.latitude,
                        longitude = event.longitude,
                        orderInEvent = index
                    )
                )
            }
            refreshLocked(refreshAll = true)
            eventId
        }
    }
