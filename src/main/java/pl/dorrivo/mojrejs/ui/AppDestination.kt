package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** A navigation destination that draws its screen for a back stack entry. */
interface AppDestination {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry)
}
