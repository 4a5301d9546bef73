/*
 * Shows the animated playback of one voyage. The route reads the voyage id from the back stack
 * entry, gets its details through VoyageDetailsLoader and passes them, possibly null, to
 * VoyageAnimationScreen. Sharing asks MainViewModel for an A3 poster export.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.ui.screens.VoyageAnimationScreen

internal class VoyageAnimationRoute(
    private val viewModel: MainViewModel,
    private val sailing: State<SailingState?>,
    private val navController: NavHostController,
) {
    /**
     * The share lambda exports whatever id the screen passes in, not the route's own id.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        route: NavBackStackEntry,
    ) {
        val id = route.arguments?.getLong("voyageId") ?: return
        VoyageDetailsLoader(viewModel, id, updateToken(sailing.value)) { details ->
            VoyageAnimationScreen(
                details = details,
                onBack = remember(navController) {
                    { navController.navigateUp() }
                },
                onSharePoster = remember(viewModel) {
                    { voyageId -> viewModel.export(voyageId, ExportType.POSTER_A3) }
                },
            )
        }
    }
}

/**
 * Builds a new VoyageAnimationRoute on each composition and invokes it with this scope.
 */
@Composable
internal fun AnimatedContentScope.voyageAnimationScreen(viewModel: MainViewModel, sailing: State<SailingState>, navController: NavHostController, entry: NavBackStackEntry) {
    VoyageAnimationRoute(viewModel, sailing, navController)(this, entry)
}
