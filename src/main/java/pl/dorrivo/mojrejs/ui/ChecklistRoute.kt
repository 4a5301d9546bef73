package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState

internal class ChecklistRoute(
    private val viewModel: MainViewModel,
    private val sailingState: State<SailingState>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing or non-positive id means no voyage is selected
        val parsedVoyageId = backStackEntry.arguments?.getLong("voyageId").takeIf { it != null && it > 0 }
        // Reading sailingState.value during composition recomposes this route on every sailing
        // state change, so the loader gets a fresh token.
        // A checklist change touches no voyage, so each finished save or delete bumps the token too.
        var changes by remember { mutableIntStateOf(0) }
        VoyageDetailsLoader(viewModel, parsedVoyageId, updateToken(sailingState.value) + changes) { details ->
            // Content receives the same possibly-null id the loader was given.
            ChecklistContent(parsedVoyageId, navController, viewModel, { changes++ })(details)
        }
    }
}

@Composable
internal fun AnimatedContentScope.checklistScreen(viewModel: MainViewModel, sailing: State<SailingState>, navController: NavHostController, entry: NavBackStackEntry) {
    ChecklistRoute(viewModel, sailing, navController)(this, entry)
}
