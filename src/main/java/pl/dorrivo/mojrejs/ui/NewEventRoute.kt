/*
 * Opens the editor for a new event on a voyage. The route reads the voyage id from the back stack
 * entry and gets the voyage details through VoyageDetailsLoader. It then prefills the editor with
 * the voyage's last stage and last track position. Back goes to the NavHostController, while save
 * and photo actions go to MainViewModel.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.ui.screens.EventEditorScreen

internal class NewEventRoute(
    private val viewModel: MainViewModel,
    private val sailing: State<SailingState?>,
    private val navController: NavHostController,
) {
    /**
     * Each callback is wrapped in remember, keyed on the objects it captures, so recompositions
     * pass the same lambda instances. Save hands popBackStack to saveEvent as its last lambda
     * instead of navigating directly.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        route: NavBackStackEntry,
    ) {
        // Only a missing arguments bundle ends composition here. Bundle.getLong returns 0 when the
        // key is absent, so id 0 would still go on to the loader.
        val id = route.arguments?.getLong("voyageId") ?: return
        // Reading sailing.value during composition subscribes this route to that State, so a
        // sailing change recomputes the token and recomposes.
        VoyageDetailsLoader(viewModel, id, updateToken(sailing.value)) { details ->
            EventEditorScreen(
                voyageId = id,
                stageId = details?.stages?.lastOrNull()?.id,
                lastLatitude = details?.track?.lastOrNull()?.latitude,
                lastLongitude = details?.track?.lastOrNull()?.longitude,
                // new event: nothing to edit yet and no photos attached
                null,
                emptyList(),
                onBack = remember(navController) {
                    { navController.navigateUp() }
                },
                onSave = remember(viewModel, navController) {
                    { event, photos ->
                        viewModel.saveEvent(event, photos) { navController.popBackStack() }
                    }
                },
                null,
                onUpdatePhoto = remember(viewModel) { viewModel::updateEventPhoto },
                onSetCover = remember(viewModel, id) {
                    { photo -> viewModel.setVoyageCover(id, photo) }
                },
                onDeletePhoto = remember(viewModel) { viewModel::deleteEventPhoto },
            )
        }
    }
}

/**
 * Builds a new NewEventRoute on every composition and invokes it with this scope. A non-null
 * State<SailingState> fits the nullable parameter because Compose's State is covariant.
 */
@Composable
internal fun AnimatedContentScope.newEventScreen(viewModel: MainViewModel, sailing: State<SailingState>, navController: NavHostController, entry: NavBackStackEntry) {
    NewEventRoute(viewModel, sailing, navController)(this, entry)
}
