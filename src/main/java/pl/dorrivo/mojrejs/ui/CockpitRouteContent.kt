/*
 * Renders the cockpit navigation destination for a voyage, chosen from the route argument or the
 * active voyage. The voyage's details are loaded by VoyageDetailsLoader before CockpitScreen is
 * shown. Weather, forecast, alerts, anchor, MOB and UI settings are read from the passed State
 * holders on each recomposition. Screen callbacks either navigate with navController or call
 * MainViewModel. Starting a voyage, MOB and anchor watch go through withLocation together with the
 * permission launcher and the shared pendingLocationAction slot.
 */
package pl.dorrivo.mojrejs.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.ui.screens.CockpitScreen

/**
 * Picks a voyage id, shows NoVoyageScreen when none exists, and otherwise wires CockpitScreen's
 * callbacks to navigation and view-model actions.
 */
@Composable
internal fun AnimatedContentScope.CockpitRouteContent(
    entry: NavBackStackEntry,
    navController: NavHostController,
    viewModel: MainViewModel,
    sailingState: State<SailingState>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mobState: State<MobNavigationState>,
    anchorState: State<AnchorState>,
    settingsState: State<AppSettings>,
    pendingLocationAction: MutableState<(() -> Unit)?>,
) {
    // Without a voyage id in the route, fall back to the currently active voyage.
    val requested = entry.arguments?.getLong("voyageId") ?: -1L
    // Only positive ids count, so -1 (no arguments) or 0 falls back to the active voyage. For
    // example, requested 0 with active voyage 7 gives id 7.
    val id = requested.takeIf { it > 0 } ?: sailingState.value.activeVoyage?.id
    // With neither a route id nor an active voyage there is nothing to show, so the user is
    // offered the new-voyage route and composition of this destination stops at the return.
    if (id == null) {
        NoVoyageScreen("Kokpit", "Kokpit uruchamia się dla rejsu planowanego, aktywnego lub zacumowanego.") { navController.navigate("voyage/new") }
        return
    }
    // The details lambda receives what the loader fetched for id; the token is derived from the
    // current sailing state.
    VoyageDetailsLoader(
        viewModel = viewModel,
        voyageId = id,
        token = updateToken(sailingState.value),
    ) { details ->
        CockpitScreen(
            details = details,
            weather = sailingState.value.latestWeather,
            forecast = sailingState.value.forecast,
            alerts = sailingState.value.alerts,
            anchor = anchorState.value,
            mob = mobState.value,
            uiSettings = settingsState.value.ui,
            onWeather = { navController.navigateTop("weather") },
            onMap = { navController.navigate(Routes.mapVoyage(id)) },
            onAddEvent = { eventVoyageId -> navController.navigate(Routes.eventNew(eventVoyageId)) },
            onStart = { voyageId, place ->
                withLocation(context, permissionLauncher, pendingLocationAction) {
                    // Runs through withLocation rather than directly, so the start is tied to the
                    // location-permission flow.
                    viewModel.startVoyage(voyageId, place)
                }
            },
            onMoor = viewModel::moorVoyage,
            onFinish = viewModel::finishVoyage,
            onMob = {
                withLocation(context, permissionLauncher, pendingLocationAction) {
                    viewModel.startMob {
                        // launchSingleTop keeps a second MOB entry from stacking if the MOB screen
                        // is already on top.
                        navController.navigate("mob") { launchSingleTop = true }
                    }
                }
            },
            onMobRecovered = {
                viewModel.resolveMob(true)
                navController.navigateTop("cockpit?voyageId={voyageId}")
            },
            onMobCancel = {
                viewModel.resolveMob(false)
                navController.navigateTop("cockpit?voyageId={voyageId}")
            },
            onAnchorStop = viewModel::stopAnchor,
            onOpenMob = {
                if (mobState.value.active) navController.navigate("mob") { launchSingleTop = true }
            },
            onAnchorStart = { lat, lon, radius, grace ->
                withLocation(context, permissionLauncher, pendingLocationAction) {
                    viewModel.startAnchor(lat, lon, radius, grace)
                }
            },
            onEmergencyPosition = { navController.navigate("emergency") },
            onRefreshWeather = viewModel::refreshWeather,
        )
    }
}

/**
 * Forwards every argument unchanged to CockpitRouteContent, moving entry from the last position to
 * the first.
 */
@Composable
internal fun AnimatedContentScope.cockpitScreen(
    navController: NavHostController,
    viewModel: MainViewModel,
    sailing: State<SailingState>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mob: State<MobNavigationState>,
    anchor: State<AnchorState>,
    settings: State<AppSettings>,
    pendingLocationAction: MutableState<(() -> Unit)?>,
    entry: NavBackStackEntry,
) {
    CockpitRouteContent(entry, navController, viewModel, sailing, context, permissionLauncher, mob, anchor, settings, pendingLocationAction)
}
