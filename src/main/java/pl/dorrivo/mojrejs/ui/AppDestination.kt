package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** A navigation destination that draws itself for its back stack entry. */
internal interface AppDestination {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry)
}
