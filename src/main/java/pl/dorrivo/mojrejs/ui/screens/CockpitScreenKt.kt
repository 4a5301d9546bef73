package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.ui.components.VoyageStatusChip

// Header bar of the cockpit: voyage title and status, GPS status line, emergency and deck lock buttons.
@Composable
private fun CockpitHeader(
    voyage: Voyage,
    last: TrackPoint?,
    locked: Boolean,
    onToggleLock: () -> Unit,
    onEmergency: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text column all width left after the two buttons, which keeps
            // them pinned at the right edge.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(voyage.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    VoyageStatusChip(voyage.status)
                }
                // A null last point means no fix yet. The fractional accuracy is truncated, so 4.9
                // shows as ±4 m.
                val gps = if (last == null) "Oczekiwanie na GPS" else "GPS ±${last.accuracyM.toInt()} m"
                // The clock is read during composition, so the shown time updates only when this
                // header recomposes.
                Text(
                    "$gps • ${Formatters.dateTime(System.currentTimeMillis())}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = onEmergency) { Icon(Icons.Outlined.Warning, contentDescription = null) }
            // The description names the action a tap performs, not the current state. The orange
            // tint marks the locked deck, and Unspecified keeps the default content colour.
            IconButton(onClick = onToggleLock) {
                Icon(
                    if (locked) Icons.Outlined.Lock else Icons.Outlined.LockOpen,
                    if (locked) "Odblokuj pokład" else "Zablokuj pokład",
                    tint = if (locked) Color(0xFFFF8A65) else Color.Unspecified
                )
            }
        }
    }
}
