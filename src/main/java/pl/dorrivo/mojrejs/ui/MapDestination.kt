/*
 * Renders the map navigation destination. It picks a voyage from the sailing state and loads that
 * voyage's details through VoyageDetailsLoader. It then shows MapScreen, wired to the view model's
 * waypoint actions and to offline-map navigation, or shows NoVoyageScreen when no voyage id is
 * available. mapScreen is a thin entry point that hands its state holders to MapDestination.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.ui.screens.MapScreen

/**
 * Takes State holders rather than plain values, so reading .value during composition makes this
 * destination recompose when sailing, MOB, anchor or settings state changes.
 */
@Composable
internal fun MapDestination(
    navController: NavHostController,
    viewModel: MainViewModel,
    sailing: State<SailingState>,
    mob: State<MobNavigationState>,
    anchor: State<AnchorState>,
    settings: State<AppSettings>,
) {
    // Falls back to the first voyage when none is active.
    val activeVoyage = sailing.value.activeVoyage ?: sailing.value.voyages.firstOrNull()
    // The elvis branch runs when there is neither an active voyage nor a first voyage, or when its
    // id is null. The loader gets updateToken(sailing.value), which is computed from the current
    // sailing state on every recomposition.
    activeVoyage?.id?.let { voyageId ->
        VoyageDetailsLoader(viewModel, voyageId, updateToken(sailing.value)) { details ->
            MapScreen(
                details = details,
                globalWaypoints = sailing.value.globalWaypoints,
                mob = mob.value,
                anchor = anchor.value,
                uiSettings = settings.value.ui,
                onSaveWaypoint = { waypoint -> viewModel.saveWaypoint(waypoint) },
                onDeleteWaypoint = viewModel::deleteWaypoint,
                onClearTarget = viewModel::clearActiveWaypoint,
                onOfflineMaps = { navController.navigate("offline-maps") },
            )
        }
    } ?: NoVoyageScreen(
        title = "Mapa",
        text = "Utwórz rejs, aby wyświetlić ślad, zdarzenia i własne punkty.",
        onNew = { navController.navigate("voyage/new") },
    )
}

/**
 * Receiver-scoped entry point for the navigation graph that passes its state holders straight to
 * MapDestination.
 */
@Composable
internal fun AnimatedContentScope.mapScreen(
    navController: NavHostController,
    viewModel: MainViewModel,
    sailing: State<SailingState>,
    mob: State<MobNavigationState>,
    anchor: State<AnchorState>,
    settings: State<AppSettings>,
    entry: NavBackStackEntry,
) {
    MapDestination(navController, viewModel, sailing, mob, anchor, settings)
}
