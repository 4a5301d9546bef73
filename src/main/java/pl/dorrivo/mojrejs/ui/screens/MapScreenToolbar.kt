/*
 * Renders a row of icon buttons that change map state passed in by the caller. The caller owns
 * that state: follow mode, course-up orientation, distance measuring and the settings panel.
 * Offline maps are reached only through a callback. The recenter counter is incremented rather
 * than set, so every press gives it a new value that observers can react to, even when the same
 * button is pressed repeatedly.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.North
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Górny pasek mapy: śledzenie pozycji, orientacja, pomiar odległości,
 * wyśrodkowanie, otwarcie panelu i mapy offline.
 */
@Composable
internal fun MapScreenToolbar(
    follow: MutableState<Boolean>,
    courseUp: MutableState<Boolean>,
    onOfflineMaps: () -> Unit,
    recenter: MutableIntState,
    measuring: MutableState<Boolean>,
    measurement: MutableState<List<Pair<Double, Double>>>,
    panelOpen: MutableState<Boolean>,
) {
    Row(modifier = Modifier.padding(6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Toggling follow also bumps recenter (for example 3 becomes 4), so the map gets a
        // recenter signal whenever the mode changes.
        IconButton(onClick = { follow.value = !follow.value; recenter.value++ }) { Icon(if (follow.value) Icons.Filled.GpsFixed else Icons.Filled.GpsNotFixed, "Śledź pozycję") }
        // The icon shows the current mode, Navigation for course-up and North otherwise. Toggling
        // also bumps recenter.
        IconButton(onClick = { courseUp.value = !courseUp.value; recenter.value++ }) { Icon(if (courseUp.value) Icons.Filled.Navigation else Icons.Filled.North, "Orientacja mapy") }
        // Collected points are cleared only when measuring switches off. The primary tint marks
        // the active state.
        IconButton(onClick = { measuring.value = !measuring.value; if (!measuring.value) measurement.value = emptyList() }) { Icon(Icons.Filled.Straighten, "Pomiar odległości", tint = if (measuring.value) MaterialTheme.colorScheme.primary else androidx.compose.material3.LocalContentColor.current) }
        // Only bumps the counter, leaving follow and orientation unchanged.
        IconButton(onClick = { recenter.value++ }) { Icon(Icons.Filled.MyLocation, null) }
        // Sets the panel flag to true instead of toggling it, so pressing again while the panel is
        // open keeps it open.
        IconButton(onClick = { panelOpen.value = true }) { Icon(Icons.Filled.Settings, "Ustawienia mapy") }
        IconButton(onClick = onOfflineMaps) { Icon(Icons.Filled.Download, "Mapy offline") }
    }
}
