/*
 * Suspends while loading a voyage's details by id, then passes them, possibly null, to the
 * callback.
 */
package pl.dorrivo.mojrejs.ui

import pl.dorrivo.mojrejs.model.VoyageDetails

internal suspend fun MainViewModel.loadDetails(voyageId: Long, callback: (VoyageDetails?) -> Unit) = callback(container.sailingRepository.details(voyageId))
