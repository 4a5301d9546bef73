/*
 * Builds one boat's card in the list as a single row: the photo on the left, a text column in the
 * middle and a chevron on the right. Text lines for empty or missing boat fields are left out, so
 * the card gets shorter instead of showing blank gaps.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.ui.components.LocalPhoto
import java.util.Locale

// Content of a boat card in the boat list: photo, name, details and dimensions.
@Composable
internal fun ColumnScope.BoatListCardContent(boat: Boat) {
    Row(
        modifier = Modifier.padding(13.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LocalPhoto(boat.photoPath, Modifier.size(100.dp), boat.name)
        // The weight(1f) modifier gives the text column all the width left between the fixed 100
        // dp photo and the icon.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(boat.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (boat.model.isNotBlank()) {
                Text(
                    text = boat.model,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Blank values are dropped before the join, so "ABC" with an empty call sign gives
            // "ABC", not "ABC • ". If both are blank, the result is empty and no Text is drawn.
            listOf(boat.registration, boat.callSign)
                .filter { it.isNotBlank() }
                .joinToString(" • ")
                .let { details ->
                    if (details.isNotBlank()) {
                        Text(details, style = MaterialTheme.typography.bodySmall)
                    }
                }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Locale.US keeps a dot as the decimal separator, and the value always shows two
                // places, so 12.5 becomes "12.50 m". A null length or draft gives no label.
                boat.lengthM?.let { length ->
                    Text("${String.format(Locale.US, "%.2f", length)} m", style = MaterialTheme.typography.labelLarge)
                }
                boat.draftM?.let { draft ->
                    Text("zan. ${String.format(Locale.US, "%.2f", draft)} m", style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        // The null contentDescription means screen readers skip this icon.
        Icon(Icons.Default.ChevronRight, contentDescription = null)
    }
}
