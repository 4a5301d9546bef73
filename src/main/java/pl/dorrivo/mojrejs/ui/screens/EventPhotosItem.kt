/*
 * Renders the photo section of an event editor as one card inside a lazy list. Saved photos arrive
 * as a list, and the caller's callbacks handle caption saves, cover changes and deletion. Newly
 * picked image URIs are read from a MutableState that the caller owns. The picker launcher is only
 * started here, and its result is never read in this code. New photos are only displayed, with no
 * actions, until the event itself is saved.
 */
package pl.dorrivo.mojrejs.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.ui.components.LocalPhoto
import pl.dorrivo.mojrejs.ui.components.SectionCard

// Photos section of the event editor: picker button plus a row of saved and newly picked photos.
internal class EventPhotosItem(
    private val existingPhotos: List<EventPhoto>,
    private val onUpdatePhoto: (EventPhoto) -> Unit,
    private val onSetCover: (EventPhoto) -> Unit,
    private val onDeletePhoto: (EventPhoto) -> Unit,
    private val photoPicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val newPhotos: MutableState<List<Uri>>
)
{

    /**
     * The invoke operator lets the object be called like a function from a lazy list item block.
     * Reading newPhotos.value here ties this composition to that state, so the row redraws
     * whenever the caller replaces the list.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Zdjęcia", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("Do 30 fotografii na wpis", style = MaterialTheme.typography.bodySmall)
                }
                // Starts the launcher with a MIME filter that accepts any image type. Whatever it
                // returns is handled by whoever created the launcher, not here.
                FilledTonalButton(onClick = { photoPicker.launch("image/*") }) { AddPhotoLabel() }
            }
            // The empty-state text shows only when both sources are empty. A single picked photo
            // is enough to switch to the row.
            if (existingPhotos.isEmpty() && newPhotos.value.isEmpty()) {
                Text("Brak zdjęć. Możesz dodać fotografie z portu, kotwicowiska, pogody lub wydarzenia.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(existingPhotos, key = { it.id }) { photo ->
                        PhotoThumbnail(photo, onUpdatePhoto, onSetCover, onDeletePhoto)
                    }
                    // New photos follow the saved ones and are keyed by their URI string. The same
                    // URI appearing twice in newPhotos would give duplicate keys, which LazyRow
                    // does not allow.
                    items(newPhotos.value, key = { it.toString() }) { uri ->
                        NewPhotoThumbnail(uri)
                    }
                }
            }
        }
    }
}

/**
 * Emitted inside the button's row content, so the icon, a 6 dp gap and the label sit side by side.
 */
@Composable
private fun AddPhotoLabel() {
    Icon(Icons.Default.AddAPhoto, null)
    Spacer(Modifier.width(6.dp))
    Text("Dodaj")
}

// A saved photo: its caption is saved with the tick, the star makes it the voyage cover.
@Composable
private fun PhotoThumbnail(
    photo: EventPhoto,
    onUpdatePhoto: (EventPhoto) -> Unit,
    onSetCover: (EventPhoto) -> Unit,
    onDeletePhoto: (EventPhoto) -> Unit
) {
    // Keyed on the photo, so the saved caption replaces the draft when the list reloads.
    var caption by remember(photo) { mutableStateOf(photo.caption) }
    Column(Modifier.width(170.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The image is given the saved caption, not the draft being typed.
        LocalPhoto(photo.path, Modifier.fillMaxWidth().height(120.dp), photo.caption)
        OutlinedTextField(caption, { caption = it }, label = { Text("Podpis") }, singleLine = true)
        Row {
            // Saves the trimmed draft and is enabled only when that differs from the saved
            // caption. For a saved "Port" and a draft "Port  ", trimming gives "Port", so the tick
            // stays disabled.
            IconButton(onClick = { onUpdatePhoto(photo.copy(caption = caption.trim())) }, enabled = caption.trim() != photo.caption) {
                Icon(Icons.Default.Check, "Zapisz podpis")
            }
            IconButton(onClick = { onSetCover(photo) }) {
                // A filled star marks the current cover. Tapping still calls onSetCover even when
                // the photo already is the cover.
                Icon(if (photo.isCover) Icons.Default.Star else Icons.Default.StarBorder, "Ustaw jako okładkę")
            }
            // Deletion goes straight to the callback, with no confirmation step in this code.
            IconButton(onClick = { onDeletePhoto(photo) }) { Icon(Icons.Default.Delete, "Usuń zdjęcie") }
        }
    }
}

// A picked photo that is stored only when the event is saved.
@Composable
private fun NewPhotoThumbnail(uri: Uri) {
    Column(Modifier.width(170.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Passes the URI string straight to LocalPhoto, with no caption argument, since a picked
        // photo has none yet.
        LocalPhoto(uri.toString(), Modifier.fillMaxWidth().height(120.dp))
        Text("Nowe — zapisze się z wpisem", style = MaterialTheme.typography.labelSmall)
    }
}
