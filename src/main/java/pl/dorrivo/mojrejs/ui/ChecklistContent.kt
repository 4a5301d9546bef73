/*
 * Renders the checklist screen for one voyage or for the general list. Back navigation goes to the
 * nav controller, and item saves and deletes go to the view model, which is handed onChanged as
 * its callback.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.ui.screens.ChecklistScreen

internal class ChecklistContent(
    private val id: Long?,
    private val navController: NavHostController,
    private val viewModel: MainViewModel,
    private val onChanged: () -> Unit,
) {
    @Composable
    operator fun invoke(details: VoyageDetails?) {
        // When details is null, the title falls back to the general list label, the items to an
        // empty list and boatId to null, while voyageId still comes from the constructor.
        ChecklistScreen(title = details?.voyage?.title ?: "Lista ogólna", items = details?.checklist.orEmpty(), voyageId = id, boatId = details?.voyage?.boatId, onBack = { navController.navigateUp() }, onSave = { viewModel.saveChecklistItem(it, onChanged) }, onDelete = { viewModel.deleteChecklistItem(it, onChanged) })
    }
}
