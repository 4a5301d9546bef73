/*
 * Renders the body of a card for one offline map preset, switching on whether a downloaded pack
 * exists. With no pack it shows a single download button. With a pack it shows a progress bar, a
 * status line, and a pause/resume button beside a delete button. The composable holds no state of
 * its own: every action goes to caller-supplied callbacks, and the caller must recompose with a
 * fresh pack to change what is shown.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.data.map.OfflineMapPreset
import pl.dorrivo.mojrejs.data.map.OfflineMapsState
import pl.dorrivo.mojrejs.data.map.OfflinePackInfo
import pl.dorrivo.mojrejs.ui.formatBytes
import pl.dorrivo.mojrejs.ui.components.StatusPill

/**
 * A null pack selects the download branch. Otherwise pack supplies everything shown, and state is
 * read only for its busy flag.
 */
@Composable
internal fun ColumnScope.OfflineMapsCardContent(
    preset: OfflineMapPreset,
    state: OfflineMapsState,
    pack: OfflinePackInfo?,
    onDownload: (String) -> Unit,
    onPause: (Long) -> Unit,
    onDelete: (Long) -> Unit
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Map, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            // Weight 1f makes the title column take all the leftover row width, which pushes the
            // status pill to the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(preset.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(preset.description, style = MaterialTheme.typography.bodySmall)
            }
            // The == true check covers both a null pack and an incomplete one, so the pill appears
            // only for a finished pack.
            if (pack?.complete == true) StatusPill("GOTOWA", MaterialTheme.colorScheme.primary)
        }
        if (pack != null) {
            // progress is a fraction in 0..1
            LinearProgressIndicator(progress = { pack.progress }, modifier = Modifier.fillMaxWidth())
            // The percentage truncates rather than rounds, so a progress of 0.427 gives 42.7 and
            // shows "42%". With a null errorMessage, let yields null and orEmpty turns it into an
            // empty string, so no trailing separator is added.
            Text("${(pack.progress * 100).toInt()}% • ${formatBytes(pack.completedResourceSize)}${pack.errorMessage?.let { " • $it" }.orEmpty()}", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This button always calls onPause with the pack id, whether the pack is running,
                // paused or complete. Only the icon and label change.
                OutlinedButton(onClick = { onPause(pack.id) }, modifier = Modifier.weight(1f)) {
            // Complete is checked before paused, so a pack that is both complete and paused shows
            // CheckCircle.
            Icon(
                imageVector = if (pack.complete) {
                    Icons.Default.CheckCircle
                } else if (pack.paused) {
                    Icons.Default.PlayArrow
                } else {
                    Icons.Default.Pause
                },
                contentDescription = when {
                    pack.complete -> "Gotowe"
                    pack.paused -> "Wznów"
                    else -> "Pauza"
                }
            )
                    Spacer(Modifier.width(6.dp))
                    // This repeats the when used for the icon's description, so changing one means
                    // changing the other to keep them matching.
                    Text(
                        when {
                            pack.complete -> "Gotowe"
                            pack.paused -> "Wznów"
                            else -> "Pauza"
                        }
                    )
                }
                OutlinedButton(
                    onClick = { onDelete(pack.id) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Usuń mapę offline"
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Usuń")
                }
            }
        } else {
            // Download passes the preset key, while pause and delete pass the pack id. The button
            // is disabled while state.busy is true.
            Button(onClick = { onDownload(preset.key) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
                Icon(Icons.Default.Download, null)
                Spacer(Modifier.width(8.dp))
                Text("Pobierz mapę offline")
            }
        }
    }
}
