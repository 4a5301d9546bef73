/*
 * Shows the emergency position screen for a voyage. The voyage id is chosen from the sailing
 * state, and VoyageDetailsLoader loads that voyage's details. The last recorded track point then
 * supplies position and motion to EmergencyPositionScreen, with the voyage's stored last position
 * as the fallback.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.ui.screens.EmergencyPositionScreen

private class EmergencyContent(
    private val viewModel: MainViewModel,
    private val sailing: State<SailingState>,
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val activeVoyage = sailing.value.activeVoyage
        // This is null when no voyage is active or when voyages holds no entry with the active id.
        val currentVoyage = activeVoyage?.let { active ->
            sailing.value.voyages.find { it.id == active.id }
        }
        // Prefer the active voyage, otherwise fall back to the first known one.
        val currentId = currentVoyage?.id ?: sailing.value.voyages.firstOrNull()?.id
        // The token is derived from the current sailing state through updateToken.
        VoyageDetailsLoader(
            viewModel = viewModel,
            voyageId = currentId,
            token = updateToken(sailing.value),
        ) { details ->
            val latest = details?.track?.lastOrNull()
            // With no track point, latitude and longitude fall back to the voyage's stored values,
            // and accuracy, course, speed and time stay null. If voyages exist but none is active,
            // currentId names the first voyage while currentVoyage is null, so without track
            // points no position is shown.
            EmergencyPositionScreen(
                latitude = if (latest != null) latest.latitude else currentVoyage?.lastLatitude,
                longitude = if (latest != null) latest.longitude else currentVoyage?.lastLongitude,
                accuracyM = latest?.accuracyM,
                courseDeg = latest?.bearingDeg,
                speedMps = latest?.speedMps,
                measuredAt = latest?.recordedAt,
                onBack = navController::navigateUp,
            )
        }
    }
}

@Composable
internal fun AnimatedContentScope.emergencyScreen(viewModel: MainViewModel, sailing: State<SailingState>, navController: NavHostController, entry: NavBackStackEntry) {
    EmergencyContent(viewModel, sailing, navController).Content(this, entry)
}
