/*
 * Shows the voyage editor prefilled from loaded details, or empty with no crew when the details
 * are null. Saving passes the voyage, cover URI and crew members to the view model, and its
 * completion callback pops the editor off the back stack, returning to whichever screen opened it.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.ui.screens.VoyageEditorScreen

internal class VoyageEditContent(private val navController: NavHostController, private val viewModel: MainViewModel, private val sailing: State<SailingState>) {
  @Composable
  operator fun invoke(details: VoyageDetails?) {
    VoyageEditorScreen(existing = details?.voyage,
      boats = sailing.value.boats,
      initialCrew = details?.crewMembers.orEmpty(),
      onBack = NavigateUpRef(navController),
      onSave = { voyage, coverUri, members -> viewModel.saveVoyage(voyage, coverUri, members) { navController.popBackStack() } },
      onOpenBoats = { navController.navigate("boats") })
  }
}
