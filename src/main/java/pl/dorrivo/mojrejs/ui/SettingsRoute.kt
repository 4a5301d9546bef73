/*
 * Connects the settings screen to the view model and navigation for one destination. The extension
 * function builds a route and invokes it with the current scope and back stack entry. The screen
 * draws from settingsState.value, so it recomposes whenever the settings change. Setting edits and
 * safety profile choices go to the view model. The three link callbacks push the "offline-maps",
 * "backup" and "about" routes onto the back stack.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.ui.screens.SettingsScreen

internal class SettingsRoute(
    private val navController: NavHostController,
    private val viewModel: MainViewModel,
    private val settingsState: State<AppSettings>
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SettingsScreen(
            settings = settingsState.value,
            onBack = navController::navigateUp,
            onSettingsChange = viewModel::updateSettings,
            onApplySafetyProfile = viewModel::applySafetyProfile,
            onOpenOfflineMaps = { navController.navigate("offline-maps") },
            onOpenBackup = { navController.navigate("backup") },
            onOpenAbout = { navController.navigate("about") }
        )
    }
}

@Composable
internal fun AnimatedContentScope.settingsScreen(navController: NavHostController, viewModel: MainViewModel, settings: State<AppSettings>, entry: NavBackStackEntry) {
    SettingsRoute(navController, viewModel, settings)(this, entry)
}
