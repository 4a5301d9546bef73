/*
 * Renders the track-replay destination. It reads the voyage id from the back-stack entry's
 * arguments, loads that voyage's details through VoyageDetailsLoader and shows TrackReplayScreen
 * with navigateUp as its back action. voyageReplayScreen only forwards to it.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.ui.screens.TrackReplayScreen

@Composable
internal fun TrackReplayDestination(
    viewModel: MainViewModel,
    sailing: State<SailingState>,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Bundle.getLong returns 0 when the key is absent, so the safe call guards only against a null
    // arguments bundle, in which case nothing is drawn.
    backStackEntry.arguments?.getLong("voyageId")?.let { id ->
        VoyageDetailsLoader(viewModel, id, updateToken(sailing.value)) { details ->
            TrackReplayScreen(details, navController::navigateUp)
        }
    }
}

@Composable
internal fun AnimatedContentScope.voyageReplayScreen(viewModel: MainViewModel, sailing: State<SailingState>, navController: NavHostController, entry: NavBackStackEntry) {
    TrackReplayDestination(viewModel, sailing, navController, entry)
}
