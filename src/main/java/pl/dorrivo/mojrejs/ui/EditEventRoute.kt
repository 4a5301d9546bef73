/*
 * Shows the editor for one event of a voyage. It takes the voyage and event ids from the
 * navigation arguments, loads the voyage details through VoyageDetailsLoader, and passes the
 * matching event, its photos and the last track position to EventEditorScreen. eventScreen lets a
 * navigation destination build and invoke the route in one call.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.ui.screens.EventEditorScreen

internal class EditEventRoute(
    private val viewModel: MainViewModel,
    private val sailing: State<SailingState>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Nothing is shown when the route arguments are missing.
        val voyageId = backStackEntry.arguments?.getLong("voyageId") ?: return
        val eventId = backStackEntry.arguments?.getLong("eventId") ?: return
        // Reading sailing.value here ties this composition to the sailing state, so a
        // change recomposes and passes a new refresh token.
        VoyageDetailsLoader(
            viewModel = viewModel,
            voyageId = voyageId,
            token = updateToken(sailing.value),
        ) { details ->
            val event = details?.events?.firstOrNull { it.id == eventId }
            // If no event has this id, event and stageId are null, and the editor receives
            // existing = null.
            val stageId = event?.stageId
            // The last point of the track supplies the starting coordinates, and both stay null
            // when the track or details is missing.
            val lastTrackPoint = details?.track?.lastOrNull()
            val latitude = lastTrackPoint?.latitude
            val longitude = lastTrackPoint?.longitude
            // Only photos whose eventId matches are passed on, so null details gives an empty
            // list.
            val photos = details?.photos?.filter { it.eventId == eventId }.orEmpty()
            // Save and delete pop the back stack only from the view model's completion callback.
            // Photo edits and cover changes stay on the screen.
            EventEditorScreen(voyageId = voyageId, stageId = stageId, lastLatitude = latitude, lastLongitude = longitude, existing = event, existingPhotos = photos, onBack = { navController.navigateUp() }, onSave = { updated, addedPhotos -> viewModel.saveEvent(updated, addedPhotos) { navController.popBackStack() } }, onDelete = { viewModel.deleteEvent(eventId) { navController.popBackStack() } }, onUpdatePhoto = viewModel::updateEventPhoto, onSetCover = { viewModel.setVoyageCover(voyageId, it) }, onDeletePhoto = viewModel::deleteEventPhoto)
        }
    }
}

@Composable
internal fun AnimatedContentScope.eventScreen(viewModel: MainViewModel, sailing: State<SailingState>, navController: NavHostController, entry: NavBackStackEntry) {
    // Each call builds a new EditEventRoute and invokes it with this scope as the
    // AnimatedContentScope.
    EditEventRoute(viewModel, sailing, navController)(this, entry)
}
