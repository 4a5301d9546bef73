/*
 * Shows a voyage's track, waypoints, events and photos on a fixed-height map with a caption badge
 * in the top-right corner. A marker tap writes the matching event's id into the caller-owned
 * selectedEventId state.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.ui.map.SailingMap

@Composable
fun ColumnScope.VoyageSummaryCardContent(details: VoyageDetails, selectedEventId: MutableState<Long?>) {
    // The fixed 330 dp height bounds the map inside the parent column, and later children are
    // drawn over earlier ones.
    Box(Modifier.fillMaxWidth().height(330.dp), contentAlignment = Alignment.TopStart) {
        // The click lambda is remembered per details, so new VoyageDetails rebuilds it against the
        // new event list.
        SailingMap(
            track = details.track,
            modifier = Modifier.fillMaxSize(),
            waypoints = details.waypoints,
            events = details.events,
            photos = details.photos,
            // Selects the event whose title was tapped on the map
            onMarkerClick = remember(details) {
                { title: String ->
                    val event = details.events.firstOrNull { it.title == title }
                    // Matching is by title, so with duplicate titles the first event wins, and an
                    // unmatched title leaves the current selection as it is.
                    if (event != null) selectedEventId.value = event.id
                }
            }
        )
        // Because it is declared after the map, the badge is drawn on top of it.
        Surface(
            Modifier.align(Alignment.TopEnd).padding(10.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
            content = {
                Text(
                    "Mapa rejsu",
                    Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        )
    }
}
