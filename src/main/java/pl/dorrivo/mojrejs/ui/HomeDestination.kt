/*
 * Connects the home route to HomeScreen, turning each home action into a navigation call. Voyage
 * creation, voyage detail, boats and checklist are pushed with navigate, while cockpit and weather
 * go through navigateTop.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.ui.screens.HomeScreen

private class HomeDestination(
    private val navController: NavHostController,
    private val sailing: State<SailingState>,
) : AppDestination {
    @Composable
    override fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Reading the State during composition subscribes this screen to sailing updates and hands
        // HomeScreen a single snapshot.
        val sailingValue = sailing.value
        // The callbacks are remembered per navController, so they keep their identity across
        // recompositions unless the controller changes.
        HomeScreen(
            sailing = sailingValue,
            onCreateVoyage = remember(navController) { { navController.navigate("voyage/new") } },
            onOpenVoyage = remember(navController) { { id -> navController.navigate(Routes.voyageDetail(id)) } },
            onOpenCockpit = remember(navController) { { navController.navigateTop(Routes.cockpit()) } },
            onOpenBoats = remember(navController) { { navController.navigate("boats") } },
            onOpenWeather = remember(navController) { { navController.navigateTop("weather") } },
            onOpenChecklist = remember(navController) { { id -> navController.navigate(Routes.checklist(id)) } },
        )
    }
}

@Composable
internal fun AnimatedContentScope.homeScreen(navController: NavHostController, sailing: State<SailingState>, entry: NavBackStackEntry) {
    // The destination is rebuilt on each composition and renders within the caller's animation
    // scope.
    with(HomeDestination(navController, sailing)) { Content(entry) }
}
