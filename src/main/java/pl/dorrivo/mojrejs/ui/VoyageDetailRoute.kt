/*
 * Builds the voyage detail screen from a back stack entry. VoyageDetailRoute takes the voyage id
 * from the route arguments and lets VoyageDetailsLoader supply the details. It then wires
 * VoyageDetailScreen's actions to navigation routes, export and deletion. Callbacks are remembered
 * so they keep their identity across recompositions, and voyageScreen only constructs the route
 * object and calls it.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.ui.screens.VoyageDetailScreen

internal class VoyageDetailRoute(
    private val viewModel: MainViewModel,
    private val sailing: State<SailingState>,
    private val navController: NavHostController,
    private val settings: State<AppSettings>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        route: NavBackStackEntry,
    ) {
        // Without an arguments bundle nothing is composed. If the bundle exists but lacks the key,
        // Bundle.getLong yields 0, which is then passed on as the id.
        val id = route.arguments?.getLong("voyageId") ?: return
        VoyageDetailsLoader(viewModel, id, updateToken(sailing.value)) { details ->
            val ui = settings.value.ui
            // The explicit type parameter discards the Boolean that popBackStack returns, giving
            // the lambda the type () -> Unit instead of () -> Boolean.
            val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
            val onEditVoyage = remember(navController) { { voyageId: Long -> navController.navigate(Routes.voyageEdit(voyageId)) } }
            val onCockpit = remember(navController) { { voyageId: Long -> navController.navigateTop(Routes.cockpit(voyageId)) } }
            // These three lambdas capture id instead of taking it as a parameter, so id is also a
            // remember key. Without it, a changed id would keep navigating to the earlier voyage.
            val onMapVoyage = remember(navController, id) { { navController.navigate(Routes.mapVoyage(id)) } }
            val onReplay = remember(navController, id) { { navController.navigate(Routes.voyageReplay(id)) } }
            val onAnimation = remember(navController, id) { { navController.navigate(Routes.voyageAnimation(id)) } }
            // Callbacks that receive the voyage id as an argument need only navController as their
            // key.
            val onNewEvent = remember(navController) { { voyageId: Long -> navController.navigate(Routes.eventNew(voyageId)) } }
            val onEditEvent = remember(navController) { { voyageId: Long, eventId: Long -> navController.navigate(Routes.eventEdit(voyageId, eventId)) } }
            val onChecklist = remember(navController) { { voyageId: Long -> navController.navigate(Routes.checklist(voyageId)) } }
            // One ExportRef is created per view model and reused across recompositions.
            val onExport = remember(viewModel) { ExportRef(viewModel) }
            // Home is reached only from the callback handed to deleteVoyage, so the screen stays
            // until the view model invokes it. The voyage entry is popped first: navigateTop saves
            // and restores the tab's back stack, which would otherwise bring the deleted voyage back.
            val onDeleteVoyage = remember(viewModel, navController) {
                { voyageId: Long ->
                    viewModel.deleteVoyage(voyageId) {
                        navController.popBackStack()
                        navController.navigateTop("home")
                    }
                }
            }
            VoyageDetailScreen(
                details = details,
                uiSettings = ui,
                onBack = onBack,
                onEdit = onEditVoyage,
                onCockpit = onCockpit,
                onMap = onMapVoyage,
                onReplay = onReplay,
                onAnimation = onAnimation,
                onAddEvent = onNewEvent,
                onEditEvent = onEditEvent,
                onChecklist = onChecklist,
                onExport = onExport,
                onDelete = onDeleteVoyage,
            )
        }
    }
}

@Composable
internal fun AnimatedContentScope.voyageScreen(
    viewModel: MainViewModel,
    sailing: State<SailingState>,
    navController: NavHostController,
    settings: State<AppSettings>,
    entry: NavBackStackEntry,
) {
    // A new VoyageDetailRoute is built on each composition; it stores only its constructor
    // arguments, while the callbacks remembered inside invoke keep their identity.
    VoyageDetailRoute(viewModel, sailing, navController, settings)(this, entry)
}
