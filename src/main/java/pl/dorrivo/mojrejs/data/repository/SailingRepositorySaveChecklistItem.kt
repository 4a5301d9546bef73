package pl.dorrivo.mojrejs.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pl.dorrivo.mojrejs.model.ChecklistItem

suspend fun SailingRepository.saveChecklistItem(item: ChecklistItem): Long =
    withContext(Dispatchers.IO) {
        // A blank label throws before locking. Returns the id from the upsert.
        require(item.label.isNotBlank()) { "Treść pozycji listy jest wymagana." }
        mutex.withLock {
            val itemId = db.upsertChecklistItem(item)
            refreshLocked(refreshAll = false)
            itemId
        }
    }
