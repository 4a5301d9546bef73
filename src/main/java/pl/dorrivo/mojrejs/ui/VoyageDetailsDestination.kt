package pl.dorrivo.mojrejs.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.model.MobNavigationState

/**
 * Shows the voyage named by the voyageId route argument. The edit and new-waypoint routes carry no
 * id, so those callbacks make this voyage active before navigating. Deleting the voyage then
 * navigates up, off its own details screen.
 */
@Composable
internal fun VoyageDetailsDestination(
    viewModel: MainViewModel,
    sailing: State<SailingState>,
    navController: NavHostController,
    mob: State<MobNavigationState>,
    anchor: State<AnchorState>,
    settings: State<AppSettings>,
    backStackEntry: NavBackStackEntry,
) {
    // Bundle.getLong returns 0 for a missing key, so only a null arguments bundle leaves this
    // screen empty. The loader and the content receive the same token.
    backStackEntry.arguments?.getLong("voyageId")?.let { id ->
        VoyageDetailsLoader(viewModel, id, updateToken(sailing.value)) { details ->
            VoyageDetailsContent(
                details = details,
                globalWaypoints = sailing.value.globalWaypoints,
                updateToken = updateToken(sailing.value),
                activeVoyageId = sailing.value.activeVoyage?.id,
                mobState = mob.value,
                anchorState = anchor.value,
                uiSettings = settings.value.ui,
                callbacks = VoyageDetailsCallbacks(
                    onOpenTrackReplay = { navController.navigate("voyage/${details.voyage.id}/replay") },
                    onEditVoyage = {
                        viewModel.setActiveVoyage(details.voyage)
                        navController.navigate(Routes.NEW_VOYAGE)
                    },
                    onEditWaypoint = {
                        viewModel.setActiveVoyage(details.voyage)
                        navController.navigate("waypoint/new")
                    },
                    onManageWaypoints = { navController.navigate(Routes.WAYPOINTS) },
                    onDeleteVoyage = {
                        viewModel.deleteVoyage(details.voyage.id)
                        navController.navigateUp()
                    },
                    onSaveLog = viewModel::saveLog,
                    onDeleteLog = viewModel::deleteLog,
                    onStartNow = {
                        viewModel.setActiveVoyage(details.voyage)
                        viewModel.activateVoyage(details.voyage.id)
                    },
                    onFinish = { viewModel.finishVoyage(details.voyage.id) },
                    onResume = { viewModel.unfinishVoyage(details.voyage.id) },
                    onSaveWaypoint = viewModel::saveWaypoint,
                ),
            )
        }
    }
}
