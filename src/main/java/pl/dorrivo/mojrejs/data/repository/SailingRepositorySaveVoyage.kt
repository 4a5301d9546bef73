package pl.dorrivo.mojrejs.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pl.dorrivo.mojrejs.model.CrewMember
import pl.dorrivo.mojrejs.model.Voyage

suspend fun SailingRepository.saveVoyage(
    voyage: Voyage,
    crew: List<CrewMember>?
): Long =
    withContext(Dispatchers.IO) {
        require(voyage.title.isNotBlank()) { "Nazwa rejsu jest wymagana." }
        // A null end is allowed, and an end equal to the start passes.
        require(
            voyage.plannedEnd == null ||
                voyage.plannedEnd >= voyage.plannedStart
        ) { "Planowana data zakończenia nie może poprzedzać daty rozpoczęcia." }
        mutex.withLock {
            val voyageId = db.upsertVoyage(voyage)
            // A null crew leaves the stored crew as is. Members are rebound to the saved voyage's
            // id.
            if (crew != null) {
                db.replaceCrew(voyageId, crew.map { it.copy(voyageId = voyageId) })
            }
            db.seedDefaultChecklist(voyageId, voyage.boatId)
            refreshLocked(refreshAll = true)
            voyageId
        }
    }
