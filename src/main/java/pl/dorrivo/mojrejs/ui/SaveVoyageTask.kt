package pl.dorrivo.mojrejs.ui

import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.dorrivo.mojrejs.model.CrewMember
import pl.dorrivo.mojrejs.model.Voyage

private suspend fun saveVoyageTask(
    voyage: Voyage,
    selectedCover: Uri?,
    model: MainViewModel,
    crew: List<CrewMember>,
    onDone: (Long) -> Unit
): String {
    // Ids of zero or below mean a new voyage, so there is no old cover to replace.
    val old = voyage.id.takeIf { it > 0 }?.let { model.container.sailingRepository.getVoyage(it) }
    val newPath = selectedCover?.let { model.container.photoStorage.import(it) } ?: voyage.coverPhotoPath
    return try {
        val id = model.container.sailingRepository.saveVoyage(voyage.copy(coverPhotoPath = newPath), crew)
        // Runs only after saveVoyage returns, so a failed save keeps the old cover file.
        if (selectedCover != null && old?.coverPhotoPath != null && old.coverPhotoPath != newPath) {
            model.container.photoStorage.delete(old.coverPhotoPath)
        }
        withContext(Dispatchers.Main) { onDone(id) }
        "Rejs został zapisany."
    } catch (error: Throwable) {
        // A cancellation may come after the save committed, when the stored voyage points at the
        // new cover, so it stays. Other failures remove the freshly imported cover.
        if (error is CancellationException) throw error
        if (selectedCover != null) model.container.photoStorage.delete(newPath)
        throw error
    }
}
