/*
 * Renders a full-width, 56 dp save button inside a lazy list item. Tapping it builds an event
 * through eventValue from the form's state holders plus the fixed voyage, stage, existing-event
 * and last-position values. It then passes that event and the newly picked photo URIs to onSave.
 * The button is enabled only while the title contains non-whitespace text.
 */
package pl.dorrivo.mojrejs.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.R
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.VoyageEvent

/**
 * The form's state holders are kept here rather than their values, so the click handler works from
 * the form's contents at the time of the tap.
 */
internal class SaveButtonItem(
    private val onSave: (VoyageEvent, List<Uri>) -> Unit,
    private val existing: VoyageEvent?,
    private val voyageId: Long,
    private val stageId: Long?,
    private val typeState: MutableState<EventType>,
    private val titleState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val occurredAtState: MutableLongState,
    private val includePositionState: MutableState<Boolean>,
    private val lastLatitude: Double?,
    private val lastLongitude: Double?,
    private val newPhotosState: MutableState<List<Uri>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading titleState.value during composition recomposes this button whenever the title
        // changes. For example, a title of "   " gives false and disables saving.
        val enabled = titleState.value.isNotBlank()
        // newPhotosState.value is read inside onClick, so photos added after composition are still
        // included.
        Button(
            onClick = {
                onSave(
                    eventValue(
                        existing = existing, voyageId = voyageId, stageId = stageId,
                        lastLatitude = lastLatitude, lastLongitude = lastLongitude,
                        type = typeState, title = titleState, notes = notesState,
                        occurredAt = occurredAtState, includePosition = includePositionState,
                    ),
                    newPhotosState.value,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = enabled,
            content = { Text(stringResource(R.string.event_save_button)) },
        )
    }
}
