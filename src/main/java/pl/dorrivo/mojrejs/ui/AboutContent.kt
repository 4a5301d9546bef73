/*
 * Shows the about screen as a navigation destination. The aboutScreen extension wraps the
 * controller in AboutContent and calls Content, which renders AboutScreen with back mapped to
 * navigateUp.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.ui.screens.AboutScreen

private class AboutContent(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        AboutScreen(onBack = navController::navigateUp)
    }
}

/**
 * The extension's own scope is passed on as the scope argument.
 */
@Composable
internal fun AnimatedContentScope.aboutScreen(navController: NavHostController, entry: NavBackStackEntry) {
    AboutContent(navController).Content(this, entry)
}
