package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.R
import pl.dorrivo.mojrejs.ui.components.AppSectionTitle
import pl.dorrivo.mojrejs.ui.components.DateTimeField
import pl.dorrivo.mojrejs.ui.components.SectionCard

/**
 * Content of one lazy-list item that renders the owner, documents and deadlines card. The seven
 * states are owned by the caller, and every edit is written straight into them, so the caller sees
 * each keystroke or date change with no separate save step.
 */
@Composable
internal fun LazyItemScope.BoatEditorItem(
    owner: MutableState<String>,
    insurance: MutableState<String>,
    documentsNotes: MutableState<String>,
    ownerPhone: MutableState<String>,
    emergencyContact: MutableState<String>,
    insuranceExpiry: MutableState<Long?>,
    inspectionDue: MutableState<Long?>
) {
    SectionCard {
        AppSectionTitle("Armator, dokumenty i terminy")
        OutlinedTextField(owner.value, { owner.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.boats_owner)) })

        // Owner phone and emergency contact share one row
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both fields carry weight 1, so they split the row width equally after the 8dp gap.
            // For example, a 328dp row gives (328 - 8) / 2 = 160dp per field.
            OutlinedTextField(ownerPhone.value, { ownerPhone.value = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.boats_owner_phone)) })
            OutlinedTextField(emergencyContact.value, { emergencyContact.value = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.boats_emergency_contact)) })
        }

        OutlinedTextField(insurance.value, { insurance.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.boats_insurance_policy)) })

        // Insurance expiry and inspection due dates share one row
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The state may hold null, meaning no date set, and it is passed to DateTimeField as
            // is. The callback takes a non-null Long, so through this field the state can only be
            // set to a date, never cleared back to null.
            DateTimeField("Ważność polisy", insuranceExpiry.value, { insuranceExpiry.value = it }, Modifier.weight(1f))
            DateTimeField("Przegląd do", inspectionDue.value, { inspectionDue.value = it }, Modifier.weight(1f))
        }

        // Notes field shows at least two lines
        OutlinedTextField(documentsNotes.value, { documentsNotes.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.boats_documents_notes)) }, minLines = 2)
    }
}
