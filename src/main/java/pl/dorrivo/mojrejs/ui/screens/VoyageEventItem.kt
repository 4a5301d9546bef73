/*
 * Renders one voyage event as a card with an icon chosen by its type, a bold title over a
 * formatted timestamp, optional notes, up to three photo thumbnails looked up by event id, and a
 * close button. The selection state belongs to the caller, and the button only writes null into
 * it.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.ui.components.LocalPhoto
import pl.dorrivo.mojrejs.ui.components.SectionCard
import pl.dorrivo.mojrejs.ui.eventIcon

@Composable
internal fun VoyageEventItem(
    event: VoyageEvent,
    photosByEvent: Map<Long, List<EventPhoto>>,
    selectedEventId: MutableState<Long?>
) {
    SectionCard(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                eventIcon(event.type),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(10.dp))
            // The weight gives the text column whatever row width is left after the icon and the
            // 10 dp spacer.
            Column(Modifier.weight(1f)) {
                Text(event.title, fontWeight = FontWeight.Bold)
                Text(Formatters.dateTime(event.occurredAt), style = MaterialTheme.typography.labelSmall)
            }
        }
        // Notes that are empty or only whitespace produce no Text at all.
        if (event.notes.isNotBlank()) Text(event.notes)
        // An event id missing from the map yields an empty list, so the photo row is skipped.
        val photos = photosByEvent[event.id].orEmpty()
        if (photos.isNotEmpty()) {
            // Preview of at most three photos
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With two photos, each weight of 1f takes half the row; take(3) on a shorter list
                // returns all of it.
                photos.take(3).forEach { photo ->
                    LocalPhoto(photo.path, Modifier.weight(1f).height(92.dp), photo.caption)
                }
            }
        }
        // Clearing the caller's selected id is the only state change here.
        TextButton(onClick = { selectedEventId.value = null }, modifier = Modifier.align(Alignment.End)) {
            Text("Zamknij")
        }
    }
}
