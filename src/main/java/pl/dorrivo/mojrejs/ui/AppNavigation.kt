/*
 * Hosts the app's root navigation for a sailing app: it collects the view model's state flows,
 * passes them with the nav controller to AppNavHost, and adds app-wide behaviour around it. That
 * behaviour is a first-load refresh, snackbars for action results, a forced jump to the "mob"
 * route while an incident is active, and a bottom bar for the top-level tabs on narrow screens.
 * Location-dependent actions go through withLocation, which runs them now or after a permission
 * request. Small loaders fetch voyage details or boat photos and refetch whenever their token
 * string changes, and updateToken builds such a string from the sailing state.
 */
package pl.dorrivo.mojrejs.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.BoatPhoto
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.ui.components.EmptyState
import pl.dorrivo.mojrejs.ui.components.SectionCard

/**
 * Routes here must match the destination route patterns exactly, including the cockpit query
 * template, because the bottom bar's visibility and selection compare them with the back stack
 * entry's route pattern.
 */
private val topDestinations = listOf(
    TopDestination("home", "Rejsy", Icons.Default.Explore),
    TopDestination("map", "Mapa", Icons.Default.Map),
    TopDestination("cockpit?voyageId={voyageId}", "Kokpit", Icons.Default.Speed),
    TopDestination("weather", "Pogoda", Icons.Default.Thunderstorm),
    TopDestination("more", "Więcej", Icons.Default.MoreHoriz)
)

@Composable
fun AppNavigation(viewModel: MainViewModel = viewModel()) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val sailing by viewModel.sailingState.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val anchor by viewModel.anchorState.collectAsStateWithLifecycle()
    val mob by viewModel.mobState.collectAsStateWithLifecycle()
    val offline by viewModel.offlineMapsState.collectAsStateWithLifecycle()
    val action by viewModel.action.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val entry by navController.currentBackStackEntryAsState()
    val currentRoute = entry?.destination?.route
    // Action waiting for the location permission result
    val pendingLocationAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            pendingLocationAction.value?.invoke()
        }
        // Cleared whether or not access was granted, so a later unrelated grant never runs a stale
        // action.
        pendingLocationAction.value = null
    }

    // Runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
        viewModel.refreshOfflineMaps()
    }

    LaunchedEffect(action.message, action.error) {
        // An error wins over a plain message, and blank text is ignored, so no empty snackbar
        // appears.
        val text = (action.error ?: action.message)?.takeIf { it.isNotBlank() }
        if (text != null) {
            // showSnackbar suspends until the snackbar is dismissed, so clearMessage runs
            // afterwards; if the message or error changes first, this effect restarts and the
            // earlier clear is skipped.
            snackbar.showSnackbar(text)
            viewModel.clearMessage()
        }
    }

    // Keyed on mob.active, so it fires only when the flag changes; launchSingleTop stops a second
    // "mob" entry from being stacked if the screen is already on top.
    LaunchedEffect(mob.active) {
        if (mob.active && currentRoute != "mob") {
            navController.navigate("mob") { launchSingleTop = true }
        }
    }

    // Top-level screens show the bottom bar; any deeper route, such as "mob", hides it.
    val showTopNavigation = currentRoute in topDestinations.map { it.route }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 760 dp or more, the bottom bar is hidden, and AppNavHost gets the wide flag to lay
        // out its own navigation; for example, a 800 dp tablet gets wide = true.
        val wide = maxWidth >= 760.dp
        Scaffold(
            bottomBar = {
                if (showTopNavigation && !wide) {
                    NavigationBar {
                        topDestinations.forEach { destination ->
                            NavigationBarItem(
                                selected = currentRoute == destination.route,
                                onClick = { navController.navigateTop(destination.route) },
                                icon = { Icon(destination.icon, contentDescription = destination.label) },
                                label = { Text(destination.label) }
                            )
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) }
        ) { padding ->
            AppNavHost(
                navController = navController,
                viewModel = viewModel,
                padding = padding,
                showTopNavigation = showTopNavigation,
                wide = wide,
                currentRoute = currentRoute,
                sailing = sailing,
                settings = settings,
                anchor = anchor,
                mob = mob,
                offline = offline,
                action = action,
                context = context,
                permissionLauncher = permissionLauncher,
                pendingLocationAction = pendingLocationAction
            )
        }
    }
}

// Runs the action right away when location is allowed, otherwise asks for the permissions first
internal fun withLocation(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingLocationAction: MutableState<(() -> Unit)?>,
    actionToRun: () -> Unit,
) {
    if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        actionToRun()
    } else {
        // Only one action is kept; calling withLocation again before the result arrives
        // replaces the earlier action.
        pendingLocationAction.value = actionToRun
        val permissions = buildList {
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            // Notification permission exists only from API 33, so it is requested alongside
            // location only there; its outcome does not affect whether the action runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }
}

@Composable
internal fun NoVoyageScreen(
    title: String,
    text: String,
    onNew: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        SectionCard {
            EmptyState(
                title,
                text,
                Icons.Default.Explore,
                action = {
                    Button(onClick = onNew) {
                        Icon(Icons.Default.Add, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Nowy rejs")
                    }
                }
            )
        }
    }
}

@Composable
internal fun VoyageDetailsLoader(
    viewModel: MainViewModel,
    voyageId: Long?,
    token: String,
    content: @Composable (VoyageDetails?) -> Unit
) {
    // Keyed on voyageId so switching voyages resets to null immediately instead of briefly showing
    // the previous voyage; a token change alone keeps the old details visible until the new
    // callback arrives.
    var details by remember(voyageId) { mutableStateOf<VoyageDetails?>(null) }
    LaunchedEffect(voyageId, token) {
        // Null or non-positive ids never reach the view model and always yield null details.
        if (voyageId == null || voyageId <= 0) {
            details = null
        } else {
            viewModel.details(voyageId) { details = it }
        }
    }
    content(details)
}

@Composable
internal fun BoatGalleryLoader(
    viewModel: MainViewModel,
    boatId: Long,
    token: String,
    content: @Composable (List<BoatPhoto>) -> Unit
) {
    // Starts empty for each new boatId; unlike the voyage loader, the id is passed on without any
    // range check.
    var photos by remember(boatId) { mutableStateOf<List<BoatPhoto>>(emptyList()) }
    LaunchedEffect(boatId, token) {
        viewModel.getBoatPhotos(boatId) { photos = it }
    }
    content(photos)
}

/**
 * Pops back to the start destination while saving the popped screens' state, then restores any
 * saved state of the target tab, so each tab keeps its own back stack and repeated taps do not
 * stack duplicates.
 */
internal fun NavHostController.navigateTop(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Produces a string that changes whenever any voyage's id, update time or status, the active track
 * version or the active MOB incident changes; for one voyage with id 3, updatedAt 100 and status
 * X, track version 7 and no incident, it yields "3:100:X;|7|null".
 */
internal fun updateToken(state: SailingState?): String = state?.run {
    buildString {
    voyages.forEach { append("${it.id}:${it.updatedAt}:${it.status};") }
    append("|${activeTrackVersion}|")
    // A null incident id is appended as the text "null", so "no incident" still gives a stable,
    // distinct value.
    append(activeMobIncident?.id)
    }
}.orEmpty()
