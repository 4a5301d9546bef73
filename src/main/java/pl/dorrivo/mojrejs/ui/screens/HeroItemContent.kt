/*
 * Draws the hero card for the current voyage inside a lazy list item, using only the given Voyage
 * and SailingState. The voyage's status picks the subtitle and icon, and its distance and moving
 * time fill the first metric row. The state adds an optional weather row and a banner for the most
 * severe alert. Navigation stays with the caller through the two callbacks, so this composable
 * keeps no state of its own.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Anchor
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.ui.components.HeroCard
import pl.dorrivo.mojrejs.ui.components.MetricTile
import pl.dorrivo.mojrejs.ui.components.SafetyBanner
import pl.dorrivo.mojrejs.ui.components.VoyageStatusChip
import pl.dorrivo.mojrejs.ui.components.severityColor

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item's content.
 */
@Composable
internal fun LazyItemScope.HeroItemContent(
    active: Voyage,
    state: SailingState,
    onOpenCockpit: () -> Unit,
    onOpenChecklist: (Long) -> Unit,
) {
    // Any status other than UNDERWAY and MOORED falls into the else branch and reads as planned.
    // The icon is Explore only while UNDERWAY, so a moored voyage also shows the anchor.
    HeroCard(
        title = active.title,
        subtitle =
            when (active.status) {
                VoyageStatus.UNDERWAY -> "Rejs aktywny — zapis GPS działa"
                VoyageStatus.MOORED -> "Rejs wielodniowy — aktualnie zacumowany"
                else -> "Rejs zaplanowany — gotowy do rozpoczęcia"
            },
        icon = if (active.status == VoyageStatus.UNDERWAY) Icons.Default.Explore else Icons.Default.Anchor,
        badge = { VoyageStatusChip(active.status) },
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both tiles take weight 1f, so they split the row's width equally after the 9 dp gap.
            MetricTile(
                label = "Dystans",
                value =
                    Formatters.distance(active.totalDistanceM),
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Route,
            )
            MetricTile(
                label = "Czas w ruchu",
                value =
                    Formatters.duration(active.movingDurationMs),
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Schedule,
            )
        }
        // With no weather reading yet, the whole second row is left out rather than shown empty.
        state.latestWeather?.let { weather ->

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Sustained wind is the main value and the gust speed goes in the caption, both
                // formatted the same way.
                MetricTile(
                    label = "Wiatr",
                    value = Formatters.wind(weather.windSpeedKn),
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Air,
                    caption = "porywy " + Formatters.wind(weather.windGustKn),
                )
                MetricTile(
                    label = "Warunki",
                    value =
                        Formatters.temperature(
                            weather.temperatureC,
                        ),
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Cloud,
                    caption = Formatters.weatherDescription(weather.weatherCode),
                )
            }
        }
        // The non-empty check means maxByOrNull always finds an element here, which the !! relies
        // on. Higher severity ordinal wins; on a tie, maxByOrNull keeps the earlier alert, so
        // ordinals 0, 2, 2 pick the first alert with 2.
        if (state.alerts.isNotEmpty()) {
            // Show only the most severe alert, with the first line of its description
            val alert = state.alerts.maxByOrNull { it.severity.ordinal }!!

            // A description of "Strong wind\nGusts to 30" shows only "Strong wind", so a long text
            // cannot stretch the card.
            SafetyBanner(
                title = alert.title,
                value = alert.description.lineSequence().firstOrNull().orEmpty(),
                color = severityColor(alert.severity),
            )
        }
        // The two action buttons share the width equally, with the filled one marking the cockpit
        // as the main action.
        Row(
            modifier =
                Modifier,
            horizontalArrangement =
                Arrangement.spacedBy(
                    9.dp
                ),
            verticalAlignment =
                Alignment.Top,
        ) {
            Button(
                onClick = onOpenCockpit,
                modifier = Modifier.weight(1f),
            ) {
                Text("Kokpit")
            }
            // Unlike the cockpit callback, this one passes the voyage id so the caller can open
            // that voyage's checklist.
            OutlinedButton(
                onClick = {
                    onOpenChecklist(
                        active.id
                    )
                },
                modifier = Modifier.weight(1f),
            ) {
                Text("Checklista")
            }
        }
    }
}
