/*
 * Renders voyage summary items for a lazy list in two overloads. One takes a Voyage and builds a
 * hero card with a date/port header strip and three metric tiles. The other takes VoyageDetails
 * and shows a tappable map card, followed by replay and animation buttons. The map overload passes
 * the caller's selectedEventId state down to VoyageSummaryCardContent, so marker taps there update
 * state that the caller owns.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.ui.components.HeroCard
import pl.dorrivo.mojrejs.ui.components.MetricTile

@Composable
fun LazyItemScope.VoyageSummaryItem(voyage: Voyage) {
    // Blank ports are dropped before joining. For example, "Gdańsk" and "" gives "Gdańsk", both
    // set gives "Gdańsk → Hel", and both blank gives "", which the subtitle then replaces with a
    // fallback label.
    val route = listOf(voyage.startPort, voyage.endPort)
        .filter { it.isNotBlank() }
        .joinToString(" → ")
    // The header slot holds the date strip, and the trailing lambda holds the metric row below it.
    HeroCard(
        title = voyage.title,
        subtitle = route.ifBlank { "Dziennik rejsu" },
        icon = Icons.Default.Explore,
        header = {
            EmblemHeroHeader(
                startDate = voyage.plannedStart,
                endDate = voyage.plannedEnd,
                fromLocation = voyage.startPort,
                toLocation = voyage.endPort
            )
        }
    ) {
        // Each tile gets weight 1f, so the three tiles share the row width equally, whatever
        // length their text has.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Distance is passed in metres and moving time in milliseconds, as the field names
            // state, and the Formatters calls turn them into display text.
            MetricTile("Dystans", Formatters.distance(voyage.totalDistanceM), Modifier.weight(1f), Icons.Default.Route)
            MetricTile("Czas w ruchu", Formatters.duration(voyage.movingDurationMs), Modifier.weight(1f), Icons.Default.Timer)
            MetricTile("Maks. SOG", Formatters.speed(voyage.maxSpeedMps), Modifier.weight(1f), Icons.Default.Speed)
        }
    }
}

/**
 * This overload needs the full VoyageDetails because both the map and the track-length check read
 * it.
 */
@Composable
fun LazyItemScope.VoyageSummaryItem(
    onMap: () -> Unit,
    details: VoyageDetails,
    selectedEventId: MutableState<Long?>,
    onReplay: () -> Unit,
    onAnimation: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping anywhere on the card calls onMap. Marker taps inside the map go to the card
        // content's own handler instead.
        Card(onClick = onMap, shape = RoundedCornerShape(24.dp)) {
            VoyageSummaryCardContent(details = details, selectedEventId = selectedEventId)
        }
        // Replay and animation need at least two track points
        if (details.track.size >= 2) {
            // This row appears only when the track has at least two points. With zero or one
            // point, the buttons are not composed at all.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The two weighted buttons split the row width in half.
                OutlinedButton(onClick = onReplay, modifier = Modifier.weight(1f)) { Text("Odtwórz statycznie") }
                Button(onClick = onAnimation, modifier = Modifier.weight(1f)) { Text("Animacja") }
            }
        }
    }
}

/** The date strip across the top of the hero card; the ports show when at least one is set. */
@Composable
private fun EmblemHeroHeader(startDate: Long, endDate: Long?, fromLocation: String, toLocation: String) {
    // This strip is filled with the theme's primary colour across the full card width.
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The start date is always present, while endDate is nullable and is passed to
            // Formatters.date as it is.
            Text("${Formatters.date(startDate)} – ${Formatters.date(endDate)}", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            // Each blank port shows as a dash. For example, "Hel" and "" gives "Hel → —", and when
            // both are blank the port text is left out.
            if (fromLocation.isNotBlank() || toLocation.isNotBlank()) {
                Text("${fromLocation.ifBlank { "—" }} → ${toLocation.ifBlank { "—" }}", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
