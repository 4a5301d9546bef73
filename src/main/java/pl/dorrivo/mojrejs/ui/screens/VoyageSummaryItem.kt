package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.ui.components.HeroCard
import pl.dorrivo.mojrejs.ui.components.MetricTile

/**
 * Receiver is LazyItemScope, so this can only be called from inside a lazy list item.
 */
@Composable
fun LazyItemScope.VoyageSummaryItem(voyage: Voyage) {
    // Blank ports are dropped so no dangling arrow appears: "Gdynia" and "" give "Gdynia". If both
    // are blank the route is empty and the subtitle falls back to "Dziennik rejsu".
    val route = listOf(voyage.startPort, voyage.endPort)
        .filter { it.isNotBlank() }
        .joinToString(" → ")
    HeroCard(
        title = voyage.title,
        subtitle = route.ifBlank { "Dziennik rejsu" },
        icon = Icons.Default.Explore,
        header = {
            EmblemHeroHeader(
                startDate = voyage.startDate,
                endDate = voyage.endDate,
                fromLocation = voyage.startPort,
                toLocation = voyage.endPort
            )
        }
    ) {
        // Each tile has weight 1f, so the three metrics split the row width equally whatever their
        // text length.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MetricTile("Dystans", Formatters.distance(voyage.totalDistanceM), Modifier.weight(1f), Icons.Default.Route)
            MetricTile("Czas w ruchu", Formatters.duration(voyage.movingDurationMs), Modifier.weight(1f), Icons.Default.Timer)
            MetricTile("Maks. SOG", Formatters.speed(voyage.maxSpeedMps), Modifier.weight(1f), Icons.Default.Speed)
        }
    }
}
