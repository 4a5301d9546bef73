/*
 * Replays a recorded voyage by moving a position index through the track. The map shows only the
 * points up to that index and the events recorded no later than it. A card shows time, speed,
 * course, accuracy and distance so far. While playing, a coroutine effect advances the index; the
 * slider and the Start and Stop buttons set it directly. State is keyed on the track, so a new
 * track list resets the position and pauses playback, and tracks with fewer than two points show
 * an empty state instead.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.ui.components.EmptyState
import pl.dorrivo.mojrejs.ui.components.SectionCard
import pl.dorrivo.mojrejs.ui.map.SailingMap
import kotlin.math.roundToInt
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackReplayScreen(details: VoyageDetails?, onBack: () -> Unit) {
    val track = details?.track.orEmpty()
    var index by remember(track) { mutableIntStateOf(0) }
    var playing by remember(track) { mutableStateOf(false) }
    // For an empty track lastIndex would be -1, so it is clamped to 0 to keep the slider range and
    // the count label valid.
    val lastIndex = track.lastIndex.coerceAtLeast(0)
    // Advance in larger steps on long tracks so playback length stays bounded
    val step = remember(track.size) { (track.size / 360).coerceAtLeast(1) }
    // runningFold yields size+1 totals starting at 0.0, and dropping the first aligns entry i with
    // the sum through point i. For example, distances 0, 10, 5 fold to [0, 0, 10, 15] and become
    // [0, 10, 15].
    val cumulative = remember(track) {
        track.runningFold(0.0) { total, point -> total + point.distanceFromPreviousM }.drop(1)
    }
    // Changing playing restarts this effect and cancels the running loop mid-delay. Each tick
    // waits 300 ms and advances by step. For example, 1000 points give a step of 2, so about 500
    // ticks, or roughly 150 s.
    LaunchedEffect(playing, track.size) {
        while (playing && index < lastIndex) {
            delay(300)
            index = (index + step).coerceAtMost(lastIndex)
        }
        // Reaching the end clears playing so the button reverts to play. Pressing play at the end
        // does the same at once, because the loop never runs.
        if (index >= lastIndex) playing = false
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Odtwarzanie trasy") }, navigationIcon = {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wstecz") }
    }) }) { padding ->
        if (track.size < 2) {
            Box(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
                EmptyState("Za mało punktów GPS", "Odtwarzanie będzie dostępne po zapisaniu co najmniej dwóch wiarygodnych punktów trasy.", Icons.Filled.Route)
            }
            return@Scaffold
        }
        // coerceIn keeps the lookup inside the list even if index is out of range.
        val point = track[index.coerceIn(0, lastIndex)]
        val visibleTrack = track.take(index + 1)
        // An event appears once the replayed point's recordedAt reaches its occurredAt, so events
        // show up as playback passes them.
        val visibleEvents = details?.events.orEmpty().filter { it.occurredAt <= point.recordedAt }
        Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(0.dp)) {
            SailingMap(visibleTrack, modifier = Modifier.fillMaxWidth().weight(1f), waypoints = details?.waypoints.orEmpty(), events = visibleEvents, followPosition = false)
            Column(
                Modifier.fillMaxWidth().padding(PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 18.dp)),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                SectionCard {
                    Text("Pozycja ${index + 1} / ${lastIndex + 1}", style = MaterialTheme.typography.titleMedium)
                    Text("Czas: ${point.recordedAt.formatVoyageDateTime()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("SOG ${GeoUtils.mpsToKnots(point.speedMps).formatNumber(1)} kn · COG ${point.bearingDeg.formatNumber(0)}° · GPS ±${point.accuracyM.formatNumber(0)} m")
                    // Cumulative values are metres, so 3704 m shows as 2.00 NM.
                    cumulative.getOrNull(index)?.let { distance -> Text("Przebyta odległość: ${(distance / NAUTICAL_MILE_METERS).formatNumber(2)} NM") }
                    // The float is rounded to the nearest position. Dragging leaves playing
                    // unchanged, so playback continues from the new index.
                    Slider(value = index.toFloat(), onValueChange = { index = it.roundToInt() }, valueRange = 0f..lastIndex.toFloat())
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Button(onClick = { playing = !playing }) {
                            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null)
                            Spacer(Modifier.width(6.dp)); Text(if (playing) "Pauza" else "Odtwórz")
                        }
                        // Start and Stop pause playback before jumping to the first or last
                        // position.
                        OutlinedButton(onClick = { playing = false; index = 0 }) { Text("Start") }
                        OutlinedButton(onClick = { playing = false; index = lastIndex }) { Text("Stop") }
                    }
                }
            }
        }
    }
}

/**
 * One international nautical mile in metres, used to convert the cumulative distance.
 */
private const val NAUTICAL_MILE_METERS = 1852.0

private fun Long.formatVoyageDateTime(): String = Formatters.dateTime(this)

// Locale.US keeps a dot as the decimal separator.
private fun Double.formatNumber(decimals: Int): String = String.format(Locale.US, "%.${decimals}f", this)
