/*
 * Shows the form for creating or editing one voyage event. The form fields live in Compose state
 * that is reset whenever a different `existing` event is passed. The screen hands the state
 * holders themselves to three list items: fields, photos and save. The top-bar delete action only
 * raises a flag, and the confirmation dialog shown by that flag is the one place `onDelete` runs.
 * `eventValue` turns the current state into a `VoyageEvent` by copying over either the existing
 * event or a fresh one.
 */
package pl.dorrivo.mojrejs.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.data.repository.SailingRepository
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.VoyageEvent

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventEditorScreen(
    voyageId: Long,
    stageId: Long?,
    lastLatitude: Double?,
    lastLongitude: Double?,
    existing: VoyageEvent?,
    existingPhotos: List<EventPhoto>,
    onBack: () -> Unit,
    onSave: (VoyageEvent, List<Uri>) -> Unit,
    onDelete: (() -> Unit)?,
    onUpdatePhoto: (EventPhoto) -> Unit,
    onSetCover: (EventPhoto) -> Unit,
    onDeletePhoto: (EventPhoto) -> Unit
) {
    // Keyed on `existing`, so opening another event rebuilds the state from it. A new event starts
    // as a NOTE with an empty title.
    val type = remember(existing) { mutableStateOf(existing?.type ?: EventType.NOTE) }
    val title = remember(existing) { mutableStateOf(existing?.title ?: "") }
    val notes = remember(existing) { mutableStateOf(existing?.notes ?: "") }
    // For a new event the time is taken once, at the first composition, not when saving. A later
    // recomposition keeps that value until `existing` changes.
    val occurredAt = remember(existing) {
        mutableLongStateOf(existing?.occurredAt ?: System.currentTimeMillis())
    }
    // Position starts switched on when the event already has a latitude or a last known latitude
    // exists; a last latitude that arrives after the first composition switches it on.
    val includePosition = remember(existing, lastLatitude != null) {
        mutableStateOf(existing?.latitude != null || lastLatitude != null)
    }
    // Not keyed on `existing`, so picked photos are kept even if the edited event object changes.
    val newPhotoUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val showDeleteDialog = remember { mutableStateOf(false) }

    // Each pick replaces the earlier list instead of appending to it. A cancelled pick returns an
    // empty list, which keeps it.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        // At most 30 photos are taken from one pick
        if (uris.isNotEmpty()) newPhotoUris.value = uris.take(SailingRepository.MAX_EVENT_PHOTOS)
    }

    // The title and the back and delete actions come from the helpers at the end of the file.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(eventEditorTitle(existing))
                },
                navigationIcon = eventEditorNavigation(onBack),
                actions = eventEditorActions(onDelete, showDeleteDialog)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The field editors receive the `MutableState` holders, so their edits write straight
            // into this screen's state.
            item {
                EventEditorItem(
                    type = type,
                    title = title,
                    occurredAt = occurredAt,
                    notes = notes,
                    includePosition = includePosition,
                    existing = existing,
                    lastLatitude = lastLatitude
                )
            }
            // `EventPhotosItem(...)` returns a function that is invoked with the item's
            // `LazyItemScope` receiver. Existing photos are changed through the callbacks, while
            // new picks only go into `newPhotoUris`.
            item {
                EventPhotosItem(
                    existingPhotos = existingPhotos,
                    onUpdatePhoto = onUpdatePhoto,
                    onSetCover = onSetCover,
                    onDeletePhoto = onDeletePhoto,
                    photoPicker = picker,
                    newPhotos = newPhotoUris
                )(this)
            }
            // Gets the state holders rather than their current values, plus the last known
            // position and the newly picked URIs. It is built the same way as the photos item.
            item {
                SaveButtonItem(
                    onSave = onSave,
                    existing = existing,
                    voyageId = voyageId,
                    stageId = stageId,
                    typeState = type,
                    titleState = title,
                    notesState = notes,
                    occurredAtState = occurredAt,
                    includePositionState = includePosition,
                    lastLatitude = lastLatitude,
                    lastLongitude = lastLongitude,
                    newPhotosState = newPhotoUris
                )(this)
            }
        }
    }

    // Confirming clears the flag before calling `onDelete`, so the dialog is gone even if the
    // callback navigates away. Dismissing or cancelling only clears it.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteDialog.value = false
                        onDelete?.invoke()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Usuń")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) {
                    Text("Anuluj")
                }
            },
            title = { Text("Usunąć zdarzenie?") },
            text = { Text("Tej operacji nie można cofnąć.") }
        )
    }
}

/**
 * Starts from `existing` when there is one, so fields not overridden below, such as its id, are
 * kept. `voyageId` is always taken from the parameter. An existing non-null `stageId` wins over
 * the given one. Title and notes are trimmed. With the position switched off, both coordinates
 * become null. With it on, the existing coordinate wins over the last known one. Latitude and
 * longitude are picked separately.
 */
internal fun eventValue(
    existing: VoyageEvent?,
    voyageId: Long,
    stageId: Long?,
    lastLatitude: Double?,
    lastLongitude: Double?,
    type: MutableState<EventType>,
    title: MutableState<String>,
    notes: MutableState<String>,
    occurredAt: MutableLongState,
    includePosition: MutableState<Boolean>
): VoyageEvent {
    val base = existing ?: VoyageEvent(
        voyageId = voyageId,
        stageId = stageId,
        type = type.value,
        title = title.value
    )
    // Example: an existing event with latitude null, `lastLatitude` 54.5 and the position switched
    // on gives latitude 54.5. The same event with the position off gives null, even if it had its
    // own coordinates.
    return base.copy(
        voyageId = voyageId,
        stageId = existing?.stageId ?: stageId,
        type = type.value,
        title = title.value.trim(),
        notes = notes.value.trim(),
        occurredAt = occurredAt.longValue,
        latitude = if (includePosition.value) existing?.latitude ?: lastLatitude else null,
        longitude = if (includePosition.value) existing?.longitude ?: lastLongitude else null
    )
}

/**
 * The top-bar title depends only on whether an event is being edited.
 */
private fun eventEditorTitle(existing: VoyageEvent?): String = if (existing == null) "Nowe zdarzenie" else "Edycja zdarzenia"

/**
 * Returned as a composable lambda so it can be passed directly as `navigationIcon`.
 */
private fun eventEditorNavigation(onBack: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wstecz") }
}

// Without onDelete (a new event) there is no delete action.
private fun eventEditorActions(onDelete: (() -> Unit)?, showDeleteDialog: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    if (onDelete != null) {
        // Tapping only opens the confirmation dialog. Nothing is deleted until the dialog's
        // confirm button is pressed.
        IconButton(onClick = { showDeleteDialog.value = true }) { Icon(Icons.Default.Delete, "Usuń") }
    }
}
