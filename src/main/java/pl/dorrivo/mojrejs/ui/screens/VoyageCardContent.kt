/*
 * Lays out one card row for a moment in voyage playback: an optional cropped photo thumbnail on
 * the left and a text column with the event title, optional notes and the current track point's
 * timestamp. All three inputs are fixed when the class is built. Content is an extension on
 * ColumnScope, so it can only be called inside a Column.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.VoyageEvent

internal class VoyageCardContent(
    private val activePhoto: EventPhoto?,
    private val activeEvent: VoyageEvent?,
    private val currentPoint: TrackPoint,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a photo, both the thumbnail and its spacer are skipped, so the text starts
            // at the row's padding edge.
            activePhoto?.let { photo ->
                AsyncImage(
                    model = photo.path,
                    contentDescription = null,
                    modifier = Modifier
                        .size(100.dp)
                        .background(
                            color = Color.LightGray,
                            shape = RoundedCornerShape(12.dp),
                        ),
                    contentScale = ContentScale.Crop,
                )

                Spacer(Modifier.width(16.dp))
            }

            // Weight 1 gives the text column whatever width is left after the 100 dp thumbnail and
            // the 16 dp spacer.
            Column(Modifier.weight(1f)) {
                Text(
                    text = activeEvent?.title ?: "Zdjęcie z rejsu",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )

                // Notes appear only when the event exists and its notes are not blank, and long
                // notes are cut at three lines.
                if (!activeEvent?.notes.isNullOrBlank()) {
                    Text(
                        text = activeEvent.notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 3,
                    )
                }

                // The timestamp always comes from the current track point, even when no event is
                // active.
                Text(
                    text = Formatters.dateTime(currentPoint.recordedAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
