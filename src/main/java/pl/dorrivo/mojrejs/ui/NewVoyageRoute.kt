/*
 * Shows the voyage editor for a brand-new voyage, with no existing voyage, an empty crew and boats
 * read from the shared sailing state. The extension function builds a fresh route object on each
 * composition and invokes it. Saving goes through the view model, whose callback supplies the new
 * voyage id used to open its detail screen.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.ui.screens.VoyageEditorScreen

internal class NewVoyageRoute(private val navController: NavHostController, private val viewModel: MainViewModel, private val sailing: State<SailingState>) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    VoyageEditorScreen(
      existing = null,
      boats = sailing.value.boats,
      initialCrew = emptyList(),
      onBack = NavigateUpRef(navController),
      onSave = { voyage, coverUri, members ->
        viewModel.saveVoyage(voyage, coverUri, members) { newVoyageId ->
          navController.navigate(Routes.voyageDetail(newVoyageId)) {
            // Removing the editor entry as well means that back from the new detail screen does
            // not reopen the filled-in editor.
            popUpTo("voyage/new") { inclusive = true }
          }
        }
      },
      onOpenBoats = { navController.navigate("boats") }
    )
  }
}

@Composable
internal fun AnimatedContentScope.newVoyageScreen(navController: NavHostController, viewModel: MainViewModel, sailing: State<SailingState>, entry: NavBackStackEntry) {
  NewVoyageRoute(navController, viewModel, sailing)(this, entry)
}
