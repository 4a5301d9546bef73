/*
 * Reads the voyageId argument from the back stack entry, loads that voyage's details through
 * VoyageDetailsLoader and hands them to VoyageEditContent for editing. The loader's token is
 * computed by updateToken from the current sailing state value.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState

internal class VoyageEditRoute(private val viewModel: MainViewModel, private val sailing: State<SailingState>, private val navController: NavHostController) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, route: NavBackStackEntry) {
    // With no arguments bundle the screen renders nothing; a bundle lacking the key still yields 0
    // from getLong rather than returning.
    val id = route.arguments?.getLong("voyageId") ?: return
    VoyageDetailsLoader(
      viewModel = viewModel,
      voyageId = id,
      token = updateToken(sailing.value),
      content = { details -> VoyageEditContent(navController, viewModel, sailing)(details) }
    )
  }
}

@Composable
internal fun AnimatedContentScope.voyageEditScreen(viewModel: MainViewModel, sailing: State<SailingState>, navController: NavHostController, entry: NavBackStackEntry) {
  VoyageEditRoute(viewModel, sailing, navController)(this, entry)
}
