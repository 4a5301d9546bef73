/*
 * Imports the chosen photos, saves the boat with the new primary path, links the gallery photos to
 * the saved id, then passes that id to onDone on the main thread.
 */
package pl.dorrivo.mojrejs.ui

import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.dorrivo.mojrejs.model.Boat

private suspend fun saveBoatTask(
    boat: Boat,
    selectedPrimaryPhoto: Uri?,
    model: MainViewModel,
    galleryUris: List<Uri>,
    onDone: (Long) -> Unit
): String {
    // Read before saving so the previous primary photo path is still known; an id of zero or below
    // means a new boat with nothing to replace.
    val old = boat.id.takeIf { it > 0 }?.let { model.container.sailingRepository.getBoat(it) }
    val newPath = selectedPrimaryPhoto?.let { model.container.photoStorage.import(it) } ?: boat.photoPath
    val galleryPaths = model.container.photoStorage.importAll(galleryUris, 20)
    return try {
        val id = model.container.sailingRepository.saveBoat(boat.copy(photoPath = newPath))
        if (galleryPaths.isNotEmpty()) model.container.sailingRepository.addBoatPhotos(id, galleryPaths)
        // The old file is deleted only when a new primary photo was picked and its path differs,
        // so an unchanged path is never deleted.
        if (selectedPrimaryPhoto != null && old?.photoPath != null && old.photoPath != newPath) model.container.photoStorage.delete(old.photoPath)
        withContext(Dispatchers.Main) { onDone(id) }
        "Łódź została zapisana."
    } catch (error: Throwable) {
        // A cancellation may come after the save committed, when the stored boat points at the
        // new files, so they stay. Other failures remove the freshly imported photos.
        if (error is CancellationException) throw error
        if (selectedPrimaryPhoto != null) model.container.photoStorage.delete(newPath)
        galleryPaths.forEach { model.container.photoStorage.delete(it) }
        throw error
    }
}
