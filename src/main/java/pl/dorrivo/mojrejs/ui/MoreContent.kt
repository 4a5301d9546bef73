/*
 * Builds the More tab: moreScreen creates a MoreContent holder on each composition. The holder
 * reads the sailing state to pick a checklist voyage and gives MoreScreen seven callbacks, each
 * navigating to a fixed route or to the checklist route.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.ui.screens.MoreScreen

private class MoreContent(
    private val navController: NavHostController,
    private val sailingState: State<SailingState>,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val activeVoyageId = sailingState.value.activeVoyage?.id
        // Without an active voyage, the checklist targets the first voyage that is not finished
        val checklistVoyageId = activeVoyageId ?: sailingState.value.voyages.firstOrNull { it.status != VoyageStatus.FINISHED }?.id
        // The lambdas are positional, so their order must match MoreScreen's parameters. With no
        // active voyage and voyages [finished A, open B], the checklist opens for B; if no voyage
        // qualifies, null goes to Routes.checklist.
        MoreScreen({ navController.navigate("boats") }, { navController.navigate("offline-maps") }, { navController.navigate(Routes.checklist(checklistVoyageId)) }, { navController.navigate("backup") }, { navController.navigate("settings") }, { navController.navigate("emergency") }, { navController.navigate("about") })
    }

}

@Composable
internal fun AnimatedContentScope.moreScreen(navController: NavHostController, sailing: State<SailingState>, entry: NavBackStackEntry) {
    MoreContent(navController, sailing).invoke(this, entry)
}
