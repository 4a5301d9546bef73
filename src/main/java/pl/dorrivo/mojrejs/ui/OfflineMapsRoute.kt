/*
 * Binds the offline maps screen to the view model and navigation controller for one navigation
 * destination. The extension function builds a route from the view model, controller and offline
 * state, then invokes it with the current scope and back stack entry. Reading offlineState.value
 * during composition recomposes the screen whenever the offline maps state changes. Each user
 * action is passed to the view model as a method reference, and back goes through navigateUp.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.map.OfflineMapsState
import pl.dorrivo.mojrejs.ui.screens.OfflineMapsScreen

internal class OfflineMapsRoute(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val offlineState: State<OfflineMapsState>
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        OfflineMapsScreen(
            presets = viewModel.offlinePresets,
            state = offlineState.value,
            onBack = navController::navigateUp,
            onDownload = viewModel::downloadOfflineMap,
            onPause = viewModel::pauseOfflineMap,
            onDelete = viewModel::deleteOfflineMap,
            onRefresh = viewModel::refreshOfflineMaps
        )
    }
}

@Composable
internal fun AnimatedContentScope.offlineMapsScreen(viewModel: MainViewModel, navController: NavHostController, offline: State<OfflineMapsState>, entry: NavBackStackEntry) {
    // The route keeps no state of its own, so building a new one on each recomposition costs only
    // an allocation.
    OfflineMapsRoute(viewModel, navController, offline)(this, entry)
}
