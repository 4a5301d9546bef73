package pl.dorrivo.mojrejs.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pl.dorrivo.mojrejs.model.VoyageEvent

suspend fun SailingRepository.updateEvent(event: VoyageEvent) {
    withContext(Dispatchers.IO) {
        // Unlike the save functions, this returns nothing. A blank title throws before the update.
        require(event.title.isNotBlank()) { "Nazwa zdarzenia jest wymagana." }
        mutex.withLock {
            db.updateEvent(event)
            refreshLocked(refreshAll = true)
        }
    }
}
