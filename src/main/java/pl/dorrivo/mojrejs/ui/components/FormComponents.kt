package pl.dorrivo.mojrejs.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import pl.dorrivo.mojrejs.domain.Formatters

/** A read-only field showing [value]; a tap opens a menu of [options], labelled by [optionLabel]. */
@Composable
fun <T> SelectionField(
    label: String,
    value: String,
    options: List<T>,
    optionLabel: (T) -> String,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    supportingText: (@Composable () -> Unit)? = null,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedTextField(
            value, {}, Modifier.fillMaxWidth(), readOnly = true, label = { Text(label) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) }, supportingText = supportingText,
        )
        // A read-only text field takes the tap itself, so a transparent layer above it opens the menu.
        Box(Modifier.matchParentSize().clickable { expanded = true })
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(optionLabel(option)) }, onClick = { expanded = false; onSelected(option) })
            }
        }
    }
}

/** A date and time field: a tap picks the date, then the time, in the phone's time zone. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimeField(
    label: String,
    value: Long?,
    onValueChange: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    var pickingDate by remember { mutableStateOf(false) }
    var pickedDate by remember { mutableStateOf<LocalDate?>(null) }
    val current = Instant.ofEpochMilli(value ?: System.currentTimeMillis()).atZone(ZoneId.systemDefault())
    Box(modifier) {
        OutlinedTextField(
            Formatters.dateTime(value), {}, Modifier.fillMaxWidth(), readOnly = true, label = { Text(label) },
            trailingIcon = { Icon(Icons.Default.Event, null) },
        )
        Box(Modifier.matchParentSize().clickable { pickingDate = true })
    }
    if (pickingDate) {
        // The date picker works in UTC midnights.
        val state = rememberDatePickerState(current.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                TextButton({
                    pickedDate = state.selectedDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    pickingDate = false
                }) { Text("Dalej") }
            },
            dismissButton = { TextButton({ pickingDate = false }) { Text("Anuluj") } },
        ) { DatePicker(state) }
    }
    pickedDate?.let { date ->
        val state = rememberTimePickerState(current.hour, current.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { pickedDate = null },
            confirmButton = {
                TextButton({
                    pickedDate = null
                    onValueChange(date.atTime(state.hour, state.minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                }) { Text("OK") }
            },
            dismissButton = { TextButton({ pickedDate = null }) { Text("Anuluj") } },
            text = { TimePicker(state) },
        )
    }
}

/** A number field with its unit; a comma counts as the decimal mark and an empty field as 0. */
@Composable
fun DecimalField(
    value: Double,
    onValueChange: (Double) -> Unit,
    label: String,
    unit: String,
    modifier: Modifier = Modifier,
) {
    fun parse(text: String) = if (text.isBlank()) 0.0 else text.replace(',', '.').toDoubleOrNull()
    fun show(number: Double) = if (number == 0.0) "" else number.toString().removeSuffix(".0")
    // The typed text is kept as typed ("2," or "0.") and replaced only when the value changes elsewhere.
    var text by remember { mutableStateOf(show(value)) }
    LaunchedEffect(value) { if (parse(text) != value) text = show(value) }
    OutlinedTextField(
        text,
        { typed -> parse(typed)?.let { text = typed; onValueChange(it) } },
        modifier,
        label = { Text(label) },
        suffix = { Text(unit) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
