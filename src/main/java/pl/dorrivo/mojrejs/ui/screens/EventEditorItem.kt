/*
 * Renders one lazy-list item: a card of input fields for editing a voyage event. The caller owns
 * every MutableState holder, and each field reads from and writes back to its holder directly, so
 * edits reach the caller without return values. Picking an event type can also fill in a blank
 * title. The GPS switch is enabled only when the edited event or the voyage has a latitude.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.ui.eventTypeLabel
import pl.dorrivo.mojrejs.ui.components.SectionCard
import pl.dorrivo.mojrejs.ui.components.DateTimeField
import pl.dorrivo.mojrejs.ui.components.SelectionField

@Composable
internal fun LazyItemScope.EventEditorItem(
    type: MutableState<EventType>,
    title: MutableState<String>,
    occurredAt: MutableLongState,
    notes: MutableState<String>,
    includePosition: MutableState<Boolean>,
    existing: VoyageEvent?,
    lastLatitude: Double?,
) {
    SectionCard {
        SelectionField(
            label = "Rodzaj zdarzenia",
            value = eventTypeLabel(type.value),
            options = EventType.entries,
            optionLabel = ::eventTypeLabel,
            onSelected = {
                type.value = it
                // Fill in the title from the event type only when the user has not typed one
                if (title.value.isBlank()) title.value = eventTypeLabel(it)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(eventTypeLabel(type.value))
        }
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it },
            label = { Text("Tytuł") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The picked value is written straight into occurredAt, so the field redraws from the
        // caller's state rather than keeping its own copy.
        DateTimeField(
            "Data i godzina",
            occurredAt.longValue,
            { occurredAt.longValue = it },
            Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it },
            minLines = 4,
            label = { Text("Opis / celnik / numery / check-list") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the labels all the width the switch does not need, which keeps the
            // switch at the row's end.
            Column(Modifier.weight(1f)) {
                Text("Zapisz pozycję GPS", fontWeight = FontWeight.SemiBold)
                // This hint checks only lastLatitude, so an edited event with a stored latitude
                // but no voyage position still shows the "Brak" text.
                Text(
                    if (lastLatitude != null) "Ostatnia pozycja rejsu jest dostępna" else "Brak ostatniej pozycji GPS",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // With existing null and lastLatitude null the switch is disabled, but it still shows
            // whatever includePosition holds.
            Switch(
                checked = includePosition.value,
                onCheckedChange = { includePosition.value = it },
                enabled = existing?.latitude != null || lastLatitude != null,
            )
        }
    }
}
