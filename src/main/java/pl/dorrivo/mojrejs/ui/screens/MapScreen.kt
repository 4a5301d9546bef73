/*
 * Shows a voyage's sailing map with its waypoints and offers two long-press actions: measuring the
 * distance between two points, or adding a new waypoint. MapScreen merges voyage and global
 * waypoints and keeps the follow, course-up, recenter, measuring and panel flags in remembered
 * state. It passes these to SailingMap and MapScreenToolbar, so a toggle on the toolbar feeds back
 * into the map on the next recomposition. A bottom overlay shows either the live measurement or
 * the range and bearing to the active target. A new-waypoint dialog and a waypoint list sheet sit
 * outside the Scaffold and are shown only while their own state is set.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale

import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.MapOrientation
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.model.UiSettings
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.Waypoint
import pl.dorrivo.mojrejs.model.WaypointType
import pl.dorrivo.mojrejs.ui.waypointIcon
import pl.dorrivo.mojrejs.ui.waypointLabel
import pl.dorrivo.mojrejs.ui.components.SelectionField
import pl.dorrivo.mojrejs.ui.map.SailingMap

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    details: VoyageDetails?,
    globalWaypoints: List<Waypoint>,
    mob: MobNavigationState,
    anchor: AnchorState,
    uiSettings: UiSettings,
    onSaveWaypoint: (Waypoint) -> Unit,
    onDeleteWaypoint: (Long) -> Unit,
    onClearTarget: (Long?) -> Unit,
    onOfflineMaps: () -> Unit
) {
    // Keyed on the setting, so the local toggle survives recompositions but resets to the stored
    // value whenever uiSettings.autoFollowMap changes.
    val followState = remember(uiSettings.autoFollowMap) { mutableStateOf(uiSettings.autoFollowMap) }
    var follow by followState
    // Also keyed on the setting, and reduced to a Boolean: any orientation other than COURSE_UP
    // gives a north-up map.
    val courseUpState = remember(uiSettings.mapOrientation) { mutableStateOf(uiSettings.mapOrientation == MapOrientation.COURSE_UP) }
    var courseUp by courseUpState
    // Counter handed to the map as recenterToken; only a change in its value matters, not the
    // number itself.
    // The toolbar writes these holders directly; the rest of the screen reads them as plain values.
    val recenterState = remember { mutableIntStateOf(0) }
    var recenter by recenterState
    val measuringState = remember { mutableStateOf(false) }
    var measuring by measuringState
    // Holds zero, one or two latitude/longitude pairs, which the map draws and the bottom label
    // measures.
    val measurementState = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    var measurement by measurementState
    // A non-null value is the long-pressed position awaiting a name; it alone decides whether the
    // new-waypoint dialog is shown.
    var waypointDraft by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val panelOpenState = remember { mutableStateOf(false) }
    var panelOpen by panelOpenState
    // Voyage waypoints come first; a global waypoint with the same id is dropped.
    val waypoints = (details?.waypoints.orEmpty() + globalWaypoints).distinctBy { it.id }
    // The latest track fix stands in for the boat's position; with no voyage or an empty track it
    // is null and the target label is hidden.
    val last = details?.track?.lastOrNull()
    // If several waypoints are flagged active, the first one in merged order wins, so a voyage
    // waypoint beats a global one.
    val activeTarget = waypoints.firstOrNull { it.isActiveTarget }
    Scaffold { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            SailingMap(
                track = details?.track ?: emptyList(),
                modifier = Modifier.fillMaxSize(),
                waypoints = waypoints,
                events = details?.events.orEmpty(),
                photos = details?.photos.orEmpty(),
                mobState = mob,
                anchorState = anchor,
                measurementPoints = measurement,
                followPosition = follow,
                courseUp = courseUp,
                recenterToken = recenter,
                onLongPress = { lat, lon ->
                    // A third point starts a new measurement.
                    if (measuring) {
                        // Traced over three presses: an empty list becomes [p1], then [p1, p2],
                        // and the third press resets it to [p3] rather than growing to three
                        // points.
                        measurement = if (measurement.size >= 2) listOf(lat to lon) else measurement + (lat to lon)
                    } else waypointDraft = lat to lon
                }
            )
            Surface(
                modifier = Modifier.align(Alignment.TopCenter).padding(12.dp),
                shape = RoundedCornerShape(22.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                tonalElevation = 4.dp
            ) {
                MapScreenToolbar(followState, courseUpState, onOfflineMaps, recenterState, measuringState, measurementState, panelOpenState)
            }
            // Measuring mode takes precedence, so the target label is hidden while a measurement
            // is on screen.
            if (measuring) {
                val text = if (measurement.size >= 2) {
                    val a = measurement[0]; val b = measurement[1]
                    val meters = GeoUtils.distanceMeters(a.first, a.second, b.first, b.second)
                    val bearing = GeoUtils.initialBearing(a.first, a.second, b.first, b.second)
                    // The formatted distance is spliced into the pattern, and the bearing is
                    // padded to three digits with no decimals: 7.4 gives "007°" and 45.6 gives
                    // "046°". Locale.US keeps the output independent of the device locale.
                    String.format(Locale.US, Formatters.distance(meters) + " • %03.0f° %s", bearing, GeoUtils.cardinalDirection(bearing))
                } else "Przytrzymaj dwa punkty na mapie"
                Surface(Modifier.align(Alignment.BottomCenter).padding(16.dp), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.96f)) {
                    MapScreenMeasureLabel(text, measurement, measuring)
                }
            } else if (activeTarget != null && last != null) {
                // Range and bearing are measured from the last track point to the target, so they
                // refresh only when a new track point arrives.
                val meters = GeoUtils.distanceMeters(last.latitude, last.longitude, activeTarget.latitude, activeTarget.longitude)
                val bearing = GeoUtils.initialBearing(last.latitude, last.longitude, activeTarget.latitude, activeTarget.longitude)
                Surface(Modifier.align(Alignment.BottomCenter).padding(16.dp), shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.96f)) {
                    MapScreenTargetLabel(onClearTarget, activeTarget, meters, bearing)
                }
            }
        }
    }
    waypointDraft?.let { draft ->
        var title by remember(draft) { mutableStateOf("") }
        var notes by remember(draft) { mutableStateOf("") }
        var type by remember(draft) { mutableStateOf(WaypointType.WAYPOINT) }
        var setActive by remember(draft) { mutableStateOf(false) }
        // Saving trims title and notes, is enabled only for a non-blank title, uses the merged
        // list size as sequence so the point goes after every listed waypoint, and gets a null
        // voyageId when no voyage is loaded.
        AlertDialog(
            onDismissRequest = { waypointDraft = null },
            title = { MapScreenNewWaypointTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Six decimals of a degree, about 0.1 m of latitude, shown read-only so the
                    // user can see the exact point being saved.
                    Text(String.format(Locale.US, "%.6f, %.6f", draft.first, draft.second), style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(title, { title = it }, label = { MapScreenNameLabel() }, modifier = Modifier.fillMaxWidth())
                    // The current type's label is shown, all WaypointType entries are offered with
                    // the same label function, and the chosen entry replaces the type.
                    SelectionField("Typ punktu", waypointLabel(type), WaypointType.entries, ::waypointLabel, { type = it }, Modifier.fillMaxWidth())
                    OutlinedTextField(notes, { notes = it }, label = { MapScreenNotesLabel() }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                    // The switch only sets isActiveTarget on the new Waypoint; this screen does
                    // not touch other waypoints' flags.
                    Row(verticalAlignment = Alignment.CenterVertically) { Text("Ustaw jako aktywny cel", Modifier.weight(1f)); Switch(setActive, { setActive = it }) }
                }
            },
            confirmButton = { Button({ onSaveWaypoint(Waypoint(voyageId = details?.voyage?.id, name = title.trim(), type = type, latitude = draft.first, longitude = draft.second, notes = notes.trim(), sequence = waypoints.size, isActiveTarget = setActive)); waypointDraft = null }, enabled = title.isNotBlank()) { MapScreenSaveLabel() } },
            dismissButton = { TextButton( { waypointDraft = null }) { MapScreenCancelLabel() } }
        )
    }
    // The sheet lists the same merged, de-duplicated list that the map draws, and dismissing it
    // resets panelOpen.
    if (panelOpen) {
        ModalBottomSheet( { panelOpen = false }) {
            LazyColumn(contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 4.dp, bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { MapScreenWaypointsTitle() }
                item { MapScreenWaypointsHint() }
                // The empty-state text replaces the rows, but the title, hint and offline-maps
                // footer still show.
                if (waypoints.isEmpty()) item { MapScreenNoWaypointsText() }
                // One row per waypoint by index; every row gets the full list so it can number
                // itself.
                items(waypoints.size) { index -> MapScreenWaypointItem(waypoints[index], waypoints, onDeleteWaypoint) }
                item { MapScreenFooter(onOfflineMaps) }
            }
        }
    }
}

/**
 * The text goes bold only once a full two-point result is shown, and stays normal while the hint
 * is showing.
 */
@Composable
private fun MapScreenMeasureLabel(text: String, measurement: List<Pair<Double, Double>>, measuring: Boolean) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Straighten, null)
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = if (measuring && measurement.size >= 2) FontWeight.Bold else FontWeight.Normal)
    }
}

// Clearing passes the target's voyage id; a global target (no voyage) clears the global targets.
@Composable
private fun MapScreenTargetLabel(onClearTarget: (Long?) -> Unit, activeTarget: Waypoint, meters: Double, bearing: Double) {
    // The weighted column takes the width left over beside the clear button, so a long target name
    // cannot push the button off the row.
    Row(Modifier.padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Cel: ${activeTarget.name}", fontWeight = FontWeight.Bold)
            // Unlike the measurement label, the bearing here goes through Formatters.course, so
            // both the text and the padding come from that helper.
            Text("${Formatters.distance(meters)} • ${Formatters.course(bearing)} ${GeoUtils.cardinalDirection(bearing)}")
        }
        // Clearing is left entirely to the caller, which receives the target's voyageId, null for
        // a global waypoint.
        TextButton({ onClearTarget(activeTarget.voyageId) }) { Text("Wyczyść") }
    }
}

/**
 * Renders one row of the waypoint sheet, with a delete action that passes the waypoint's id up.
 */
@Composable
private fun MapScreenWaypointItem(waypoint: Waypoint, waypoints: List<Waypoint>, onDeleteWaypoint: (Long) -> Unit) {
    // The row number comes from indexOf, a linear search that returns the first equal element, so
    // a 1-based position such as "3." matches the merged order in the sheet.
    ListItem(
        headlineContent = { Text("${waypoints.indexOf(waypoint) + 1}. ${waypoint.name}", fontWeight = if (waypoint.isActiveTarget) FontWeight.Bold else FontWeight.Normal) },
        supportingContent = { Text(waypointLabel(waypoint.type) + String.format(Locale.US, " · %.5f, %.5f", waypoint.latitude, waypoint.longitude)) },
        leadingContent = { Icon(waypointIcon(waypoint.type), null) },
        trailingContent = { IconButton({ onDeleteWaypoint(waypoint.id) }) { Icon(Icons.Filled.Delete, "Usuń punkt") } }
    )
}

/**
 * This is the second way into offline maps besides the toolbar, and it reuses the same callback.
 */
@Composable
private fun MapScreenFooter(onOfflineMaps: () -> Unit) {
    OutlinedButton(onOfflineMaps, Modifier.fillMaxWidth()) {
        Icon(Icons.Filled.Download, null)
        Spacer(Modifier.width(8.dp))
        Text("Mapy offline")
    }
}

/**
 * These fixed Polish labels are split into single-line composables so MapScreen only names them at
 * each use.
 */
@Composable private fun MapScreenSaveLabel() = Text("Zapisz")
@Composable private fun MapScreenCancelLabel() = Text("Anuluj")
@Composable private fun MapScreenNewWaypointTitle() = Text("Nowy punkt")
@Composable private fun MapScreenNameLabel() = Text("Nazwa")
@Composable private fun MapScreenNotesLabel() = Text("Notatki")
@Composable private fun MapScreenWaypointsTitle() = Text("Punkty na mapie", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
@Composable private fun MapScreenWaypointsHint() = Text("Przytrzymaj palec na mapie, aby dodać punkt.", style = MaterialTheme.typography.bodySmall)
@Composable private fun MapScreenNoWaypointsText() = Text("Brak zapisanych punktów.", color = MaterialTheme.colorScheme.onSurfaceVariant)
