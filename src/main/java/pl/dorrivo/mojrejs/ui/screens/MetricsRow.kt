/*
 * Lays out three equal-width tiles in one padded row of a lazy list item: the current stage's
 * distance, the whole voyage's distance and the latest GPS fix's accuracy, with a dash for
 * whichever input is missing.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Route
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.Stage
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.ui.components.MetricTile

@Composable
internal fun LazyItemScope.MetricsRow(stage: Stage?, voyage: Voyage, last: TrackPoint?) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null stage shows a dash rather than a zero distance.
        MetricTile(
            label = "Etap",
            value = stage?.let { Formatters.distance(it.distanceM) } ?: "—",
            modifier = Modifier.weight(1f),
            icon = Icons.Default.Route,
        )
        // Voyage is non-null, so this tile always shows a formatted distance.
        MetricTile(
            label = "Cały rejs",
            value = Formatters.distance(voyage.totalDistanceM),
            modifier = Modifier.weight(1f),
            icon = Icons.Default.Explore,
        )
        // A fractional accuracy such as 4.8 is cut, not rounded, giving ±4 m; with no fix yet the
        // tile shows a dash.
        MetricTile(
            label = "GPS",
            value = last?.let { "±${it.accuracyM.toInt()} m" } ?: "—",
            modifier = Modifier.weight(1f),
            icon = Icons.Default.GpsFixed,
        )
    }
}
