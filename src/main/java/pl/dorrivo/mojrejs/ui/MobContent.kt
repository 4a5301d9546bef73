package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.ui.screens.MobScreen

private class MobContent(
    private val viewModel: MainViewModel,
    private val sailingState: State<SailingState>,
    private val navController: NavHostController,
    private val mobState: State<MobNavigationState>,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val activeVoyageId = sailingState.value.activeVoyage?.id
        // The loader is keyed by the active voyage id and a token from the current sailing state.
        // Null details give an empty track. Both outcomes resolve the MOB before leaving for the
        // cockpit; the MOB screen is popped first, or the cockpit tab would restore it.
        VoyageDetailsLoader(viewModel, activeVoyageId, updateToken(sailingState.value)) { details ->
            MobScreen(
                mobState.value,
                details?.track.orEmpty(),
                { viewModel.resolveMob(true); navController.popBackStack(); navController.navigateTop("cockpit?voyageId={voyageId}") },
                { viewModel.resolveMob(false); navController.popBackStack(); navController.navigateTop("cockpit?voyageId={voyageId}") },
            )
        }
    }

}

@Composable
internal fun AnimatedContentScope.mobScreen(viewModel: MainViewModel, sailing: State<SailingState>, navController: NavHostController, mob: State<MobNavigationState>, entry: NavBackStackEntry) {
    MobContent(viewModel, sailing, navController, mob).invoke(this, entry)
}
