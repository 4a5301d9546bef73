/*
 * Lays out the app's main area as a row: an optional navigation rail for three top-level routes,
 * then a box holding the navigation host with a busy overlay drawn over it. AppNavHost wraps the
 * collected sailing, settings, anchor, MOB, offline-map and action values in rememberUpdatedState,
 * builds an AppNavigationContent and invokes it with the scaffold padding. Screens receive those
 * State holders rather than plain values, so they can read the current value when they compose.
 * The graph builder is remembered against the holders, which stay the same objects across
 * recompositions, so a change of value alone does not create a new builder.
 */
package pl.dorrivo.mojrejs.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import pl.dorrivo.mojrejs.data.map.OfflineMapsState
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.ui.components.BusyOverlay

/**
 * The navigation host that AppNavigation lays into its scaffold: it hands the collected values on
 * as State objects, so the graph is built once and each screen reads the latest value.
 */
@Composable
fun AppNavHost(
    navController: NavHostController,
    viewModel: MainViewModel,
    padding: PaddingValues,
    showTopNavigation: Boolean,
    wide: Boolean,
    currentRoute: String?,
    sailing: SailingState,
    settings: AppSettings,
    anchor: AnchorState,
    mob: MobNavigationState,
    offline: OfflineMapsState,
    action: ActionState,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingLocationAction: MutableState<(() -> Unit)?>,
) {
    // A new AppNavigationContent is built on every recomposition and called at once. The
    // rememberUpdatedState holders passed in are the same instances each time, which keeps the
    // remember keys inside invoke equal. The padding goes to invoke rather than to the
    // constructor.
    AppNavigationContent(
        showTopNavigation, wide, currentRoute, navController, rememberUpdatedState(sailing), viewModel,
        rememberUpdatedState(mob), rememberUpdatedState(anchor), rememberUpdatedState(settings), context,
        permissionLauncher, rememberUpdatedState(offline), pendingLocationAction, rememberUpdatedState(action),
    )(padding)
}

/**
 * Bundles everything the layout and route table need, so invoke takes only the scaffold padding.
 * Fields typed State are read through value only when used, so the route lambdas see the latest
 * data without being rebuilt.
 */
private class AppNavigationContent(
    private val showTopNavigation: Boolean,
    private val wide: Boolean,
    private val currentRoute: String?,
    private val navController: NavHostController,
    private val sailing: State<SailingState>,
    private val viewModel: MainViewModel,
    private val mob: State<MobNavigationState>,
    private val anchor: State<AnchorState>,
    private val settings: State<AppSettings>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val offline: State<OfflineMapsState>,
    private val pendingLocationAction: MutableState<(() -> Unit)?>,
    private val action: State<ActionState>,
) {
    @Composable
    operator fun invoke(scaffoldPadding: PaddingValues) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(scaffoldPadding),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The navigation rail is only shown on wide layouts for top-level screens.
                    if (showTopNavigation && wide) {
                        NavigationRail {
                            navigationRailContent(currentRoute, navController)
                        }
                    }
                    // weight(1f) gives the box all the width left after the rail, or the full row
                    // when the rail is hidden. Children are drawn in order, so the overlay added
                    // after NavHost sits above the current screen.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The keys are the holders and long-lived objects, not their values, so
                        // the builder lambda survives value changes. showTopNavigation, wide,
                        // currentRoute and action are not keys because the graph does not use
                        // them.
                        val onNavGraph: NavGraphBuilder.() -> Unit = remember(sailing, navController, viewModel, mob, anchor, settings, context, permissionLauncher, offline) {
                            {
                                    // Each destination hands its screen function the back stack
                                    // entry it, from which route arguments such as voyageId can be
                                    // read.
                                    composable("home") { homeScreen(navController, sailing, it) }

                                    composable("map") { mapScreen(navController, viewModel, sailing, mob, anchor, settings, it) }

                                    // voyageId is an optional query argument here, unlike the path
                                    // arguments below, so both "cockpit" and "cockpit?voyageId=7"
                                    // match this destination.
                                    composable(
                                        "cockpit?voyageId={voyageId}",
                                        arguments = listOf(navArgument("voyageId") {
                                            // A long argument cannot be null, so a default is
                                            // needed for the optional form. "cockpit" yields -1
                                            // and "cockpit?voyageId=7" yields 7.
                                            type = NavType.LongType; defaultValue = -1L
                                        })
                                    ) { cockpitScreen(navController, viewModel, sailing, context, permissionLauncher, mob, anchor, settings, pendingLocationAction, it) }

                                    composable("weather") { weatherScreen(viewModel, navController, sailing, settings, it) }

                                    composable("more") { moreScreen(navController, sailing, it) }

                                    composable("mob") { mobScreen(viewModel, sailing, navController, mob, it) }

                                    composable("boats") { boatsScreen(navController, sailing, it) }

                                    composable("boat/new") { newBoatScreen(navController, viewModel, it) }

                                    // Path arguments declared LongType have no default, so the
                                    // segment must be present and parse as a long. For example,
                                    // "boat/12" gives boatId 12.
                                    composable("boat/{boatId}", arguments = listOf(navArgument("boatId") { type = NavType.LongType })) { boatScreen(viewModel, sailing, navController, it) }

                                    composable("voyage/new") { newVoyageScreen(navController, viewModel, sailing, it) }

                                    composable("voyage/{voyageId}/edit", arguments = listOf(navArgument("voyageId") { type = NavType.LongType })) { voyageEditScreen(viewModel, sailing, navController, it) }

                                    composable("voyage/{voyageId}", arguments = listOf(navArgument("voyageId") { type = NavType.LongType })) { voyageScreen(viewModel, sailing, navController, settings, it) }

                                    composable("voyage/{voyageId}/map", arguments = listOf(navArgument("voyageId") { type = NavType.LongType })) { voyageMapScreen(viewModel, sailing, navController, mob, anchor, settings, it) }

                                    composable("voyage/{voyageId}/replay", arguments = listOf(navArgument("voyageId") { type = NavType.LongType })) { voyageReplayScreen(viewModel, sailing, navController, it) }
                                    composable("voyage/{voyageId}/animation", arguments = listOf(navArgument("voyageId") { type = NavType.LongType })) { voyageAnimationScreen(viewModel, sailing, navController, it) }

                                    composable("voyage/{voyageId}/event/new", arguments = listOf(navArgument("voyageId") { type = NavType.LongType })) { newEventScreen(viewModel, sailing, navController, it) }

                                    // This route carries two long path arguments. For example,
                                    // "voyage/5/event/9" gives voyageId 5 and eventId 9.
                                    composable("voyage/{voyageId}/event/{eventId}", arguments = listOf(navArgument("voyageId") { type = NavType.LongType }, navArgument("eventId") { type = NavType.LongType })) { eventScreen(viewModel, sailing, navController, it) }

                                    composable("checklist/{voyageId}", arguments = listOf(navArgument("voyageId") { type = NavType.LongType })) { checklistScreen(viewModel, sailing, navController, it) }

                                    composable("settings") { settingsScreen(navController, viewModel, settings, it) }
                                    composable("offline-maps") { offlineMapsScreen(viewModel, navController, offline, it) }
                                    composable("backup") { backupScreen(viewModel, navController, it) }
                                    composable("emergency") { emergencyScreen(viewModel, sailing, navController, it) }
                                    composable("about") { aboutScreen(navController, it) }
                            }
                        }

                        // The start destination must be one of the routes above. It is also the
                        // popUpTo target used by the rail, so the rail's back stack handling
                        // depends on "home" staying in the graph.
                        NavHost(navController = navController, startDestination = "home", builder = onNavGraph)

                        // Reading action.value here makes this box recompose whenever the busy
                        // flag or label changes, independently of the screen beneath it.
                        BusyOverlay(action.value.busy, action.value.label)
                    }
                }
    }
}

@Composable
internal fun navigationRailContent(
    currentRoute: String?,
    navController: NavHostController
) {
    // Each route string must equal a route declared in the graph, and the second part of each pair
    // is shown as the rail label. No icons are drawn, since icon is an empty lambda.
    val items = listOf("home" to "Rejsy", "weather" to "Pogoda", "more" to "Menu")

    // Selection is an exact string comparison with currentRoute. A destination such as
    // "voyage/{voyageId}" therefore highlights none of the three items.
    items.forEach { (route, label) ->
        NavigationRailItem(
            icon = {},
            label = { Text(label) },
            selected = currentRoute == route,
            onClick = {
                navController.navigate(route) {
                    // Pops everything above home before navigating and saves the state of the
                    // popped destinations. This keeps the stack shallow and lets a tab be restored
                    // later.
                    popUpTo("home") { saveState = true }
                    // Tapping the tab that is already on top reuses that entry instead of stacking
                    // a second copy.
                    launchSingleTop = true
                    // Brings back the state saved by an earlier popUpTo for this route. For
                    // example, leaving weather for more and then returning to weather restores
                    // weather's previous stack.
                    restoreState = true
                }
            }
        )
    }
}
