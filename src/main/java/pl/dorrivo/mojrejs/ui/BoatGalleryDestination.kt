/*
 * Maps the boat routes of the navigation graph to their screens: the boat list, the editor for a
 * new boat and the editor for an existing one. For an existing boat, the id comes from the
 * back-stack entry. BoatGalleryLoader supplies that boat's gallery, and the boat itself is looked
 * up in the current sailing state. Saving or deleting pops the back stack only from the view
 * model's completion callback.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.ui.screens.BoatEditorScreen
import pl.dorrivo.mojrejs.ui.screens.BoatListScreen

private class BoatGalleryDestination(
    private val viewModel: MainViewModel,
    private val sailing: State<SailingState>,
    private val navController: NavHostController,
) : AppDestination {
    @Composable
    override fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // With no arguments bundle the screen draws nothing. If the bundle exists but lacks
        // "boatId", Bundle.getLong yields 0.
        val boatId = entry.arguments?.getLong("boatId") ?: return
        // The boat is looked up inside the loader's content from the latest sailing state, so it
        // is null when no boat there has this id.
        BoatGalleryLoader(viewModel, boatId, updateToken(sailing.value)) { gallery ->
            val boat = sailing.value.boats.firstOrNull { it.id == boatId }
            // Each callback is remembered against the objects it captures, so recompositions keep
            // the same lambda instances. onDelete is also keyed on boatId, so a different boat
            // gets a fresh lambda.
            BoatEditorScreen(
                existing = boat,
                gallery = gallery,
                onBack = remember(navController) { { navController.navigateUp() } },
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

@Composable
internal fun AnimatedContentScope.boatScreen(
    viewModel: MainViewModel,
    sailing: State<SailingState>,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A new destination is built on each composition, and its Content runs in the caller's
    // AnimatedContentScope.
    with(BoatGalleryDestination(viewModel, sailing, navController)) { Content(entry) }
}

/** "boats": the boat list; a card opens that boat's editor. */
@Composable
internal fun AnimatedContentScope.boatsScreen(navController: NavHostController, sailing: State<SailingState>, entry: NavBackStackEntry) {
    // The add and edit actions push the routes handled by newBoatScreen and boatScreen. Back pops
    // this entry.
    BoatListScreen(
        boats = sailing.value.boats,
        onBack = { navController.popBackStack() },
        onAdd = { navController.navigate("boat/new") },
        onEdit = { navController.navigate(Routes.boatEdit(it)) },
    )
}

/** "boat/new": the editor with no boat, no gallery yet and no delete. */
@Composable
internal fun AnimatedContentScope.newBoatScreen(navController: NavHostController, viewModel: MainViewModel, entry: NavBackStackEntry) {
    BoatEditorScreen(
        existing = null,
        gallery = emptyList(),
        onBack = { navController.popBackStack() },
        onSave = { boat, uri, gallery -> viewModel.saveBoat(boat, uri, gallery) { navController.popBackStack() } },
        onUpdatePhoto = viewModel::updateBoatPhoto,
        onDeletePhoto = viewModel::deleteBoatPhoto,
        onDelete = null,
    )
}
