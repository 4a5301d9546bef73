/*
 * Suspends while fetching a boat's photos from the repository, then hands them to the callback.
 */
package pl.dorrivo.mojrejs.ui

import pl.dorrivo.mojrejs.model.BoatPhoto

internal suspend fun MainViewModel.loadBoatPhotos(boatId: Long, callback: (List<BoatPhoto>) -> Unit) = callback(container.sailingRepository.getBoatPhotos(boatId))
