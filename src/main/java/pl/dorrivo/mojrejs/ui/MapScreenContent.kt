/*
 * Renders the map screen for a voyage route. voyageMapScreen reads the voyage id from the back
 * stack entry and lets VoyageDetailsLoader supply the details. MapScreenContent then combines
 * those details with the current sailing, mob, anchor and settings state. It passes them to
 * MapScreen along with view model and navigation callbacks. The states are held as State objects
 * and read only inside invoke, so every read happens during composition and a change to any of
 * them recomposes the screen.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.Waypoint
import pl.dorrivo.mojrejs.ui.screens.MapScreen

internal class MapScreenContent(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val sailing: State<SailingState>,
    private val mob: State<MobNavigationState>,
    private val anchor: State<AnchorState>,
    private val settings: State<AppSettings>,
) {
    @Composable
    operator fun invoke(details: VoyageDetails?) {
        // Reading each .value here, inside the composable, is what subscribes this composition to
        // that state.
        val sailingState = sailing.value
        val mobState = mob.value
        val anchorState = anchor.value
        val ui = settings.value.ui
        // Each callback is remembered against the object it calls. Recompositions therefore hand
        // MapScreen the same lambda instance until the view model or navigation controller
        // changes.
        val onSaveWaypoint = remember(viewModel) { { waypoint: Waypoint -> viewModel.saveWaypoint(waypoint) } }
        val onDeleteWaypoint = remember(viewModel) { viewModel::deleteWaypoint }
        val onClearActiveWaypoint = remember(viewModel) { viewModel::clearActiveWaypoint }
        val onOfflineMaps = remember(navController) { { navController.navigate("offline-maps") } }
        MapScreen(
            details = details,
            globalWaypoints = sailingState.globalWaypoints,
            mob = mobState,
            anchor = anchorState,
            uiSettings = ui,
            onSaveWaypoint = onSaveWaypoint,
            onDeleteWaypoint = onDeleteWaypoint,
            onClearTarget = onClearActiveWaypoint,
            onOfflineMaps = onOfflineMaps,
        )
    }
}

// The voyage comes from the route; the map shows without details until the loader delivers them.
@Composable
internal fun AnimatedContentScope.voyageMapScreen(
    viewModel: MainViewModel,
    sailing: State<SailingState>,
    navController: NavHostController,
    mob: State<MobNavigationState>,
    anchor: State<AnchorState>,
    settings: State<AppSettings>,
    entry: NavBackStackEntry,
) {
    // The id is null when the entry has no arguments, and that null is passed on rather than
    // stopping rendering. updateToken reads sailing.value at this point, so a sailing change also
    // recomposes this call.
    VoyageDetailsLoader(viewModel, entry.arguments?.getLong("voyageId"), updateToken(sailing.value)) { details ->
        MapScreenContent(viewModel, navController, sailing, mob, anchor, settings)(details)
    }
}
