/*
 * Builds the boat identification form from five text fields, each bound to a caller-owned string
 * state. The field order on screen is name, model, registration beside call sign, then home port,
 * which differs from the parameter order. Every edit is written straight back to its state, so the
 * caller sees each keystroke and no separate save step is involved.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.ui.components.AppSectionTitle

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.IdentificationCardContent(
    nameState: MutableState<String>,
    modelState: MutableState<String>,
    homePortState: MutableState<String>,
    registrationState: MutableState<String>,
    callSignState: MutableState<String>,
) {
    // The section heading comes first so it sits above the fields in the surrounding column.
    AppSectionTitle(title = "Identyfikacja")
    // Only the name field has a leading icon; its contentDescription is null, so screen readers
    // announce just the label. The value is stored exactly as typed, with no trimming or
    // validation.
    OutlinedTextField(value = nameState.value, onValueChange = { nameState.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text("Nazwa łodzi") }, leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) })
    OutlinedTextField(value = modelState.value, onValueChange = { modelState.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text("Model") })
    // Registration and call sign share one row: spacedBy(8.dp) puts a fixed gap between them, and
    // Top alignment keeps their labels level if one field's height changes.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) on both fields splits the row's width left after the gap equally between
        // them.
        OutlinedTextField(value = registrationState.value, onValueChange = { registrationState.value = it }, singleLine = true, modifier = Modifier.weight(1f), label = { Text("Numer rejestracyjny") })
        OutlinedTextField(value = callSignState.value, onValueChange = { callSignState.value = it }, singleLine = true, modifier = Modifier.weight(1f), label = { Text("Radiowy znak wywoławczy") })
    }
    // Home port is rendered last although its parameter comes third, so reordering parameters does
    // not change the layout.
    OutlinedTextField(value = homePortState.value, onValueChange = { homePortState.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text("Port macierzysty") })
}
