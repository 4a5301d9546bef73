package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.ui.screens.BoatEditorScreen

private class BoatGalleryDestination(
    private val viewModel: MainViewModel,
    private val sailing: State<SailingState>,
    private val navController: NavHostController,
) : AppDestination {
    @Composable
    override fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Null arguments render nothing; an absent "boatId" key still yields 0, since
        // Bundle.getLong defaults to 0.
        val boatId = entry.arguments?.getLong("boatId") ?: return
        // When no boat has this id, BoatEditorScreen receives null.
        BoatGalleryLoader(viewModel, boatId, updateToken(sailing.value)) { gallery ->
            val boat = sailing.value.boats.firstOrNull { it.id == boatId }
            // Save and delete leave the screen only through the view model's completion callback.
            // onDelete is keyed on boatId so it targets this entry's boat.
            BoatEditorScreen(
                boat = boat,
                gallery = gallery,
                onBack = remember(navController) { navController::navigateUp },
                onSave = remember(viewModel, navController) {
                    { b, uri, g -> viewModel.saveBoat(b, uri, g) { navController.popBackStack() } }
                },
                onUpdatePhoto = remember(viewModel) { viewModel::updateBoatPhoto },
                onDeletePhoto = remember(viewModel) { viewModel::deleteBoatPhoto },
                onDelete = remember(viewModel, boatId, navController) {
                    { viewModel.deleteBoat(boatId) { navController.popBackStack() } }
                },
            )
        }
    }
}
