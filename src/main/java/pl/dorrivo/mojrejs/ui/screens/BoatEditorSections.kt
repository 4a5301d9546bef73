/*
 * Lays out the dimensions and propulsion part of a boat editor inside a caller's column, with
 * every input bound both ways to a MutableState the caller owns. Each edit writes straight into
 * that state, so the caller keeps the values, and recomposition shows the new ones. Number fields
 * are paired in rows, except the sail area.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.ui.components.AppSectionTitle
import pl.dorrivo.mojrejs.ui.components.DecimalField

/**
 * Being a ColumnScope extension, it can only be called from inside a Column, and its children
 * stack in that column in the order written below.
 */
@Composable
fun ColumnScope.BoatEditorSections(
    engine: MutableState<String>, sailArea: MutableState<Double>, length: MutableState<Double>,
    width: MutableState<Double>, draft: MutableState<Double>, mast: MutableState<Double>,
    enginePower: MutableState<Double>, fuelType: MutableState<String>,
    fuelCapacity: MutableState<Double>, waterCapacity: MutableState<Double>
) {
    AppSectionTitle("Wymiary i napęd", "Wartości są używane w dokumentacji rejsu")
    // Each field in the pair gets weight 1f, so the two split the row width evenly after the 8 dp
    // gap.
    Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
        DecimalField(length.value, { length.value = it }, "Długość", "m", Modifier.weight(1f))
        DecimalField(width.value, { width.value = it }, "Szerokość", "m", Modifier.weight(1f))
    }
    Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
        DecimalField(draft.value, { draft.value = it }, "Zanurzenie", "m", Modifier.weight(1f))
        DecimalField(mast.value, { mast.value = it }, "Wys. masztu", "m", Modifier.weight(1f))
    }
    // The engine field spans the whole width and, unlike the fuel field, does not set singleLine,
    // so it can hold longer text.
    OutlinedTextField(engine.value, { engine.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Silnik") })
    Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
        DecimalField(enginePower.value, { enginePower.value = it }, "Moc", "kW", Modifier.weight(1f))
        // The fuel type is free text in a String state, while the power beside it goes through
        // DecimalField into a Double.
        OutlinedTextField(fuelType.value, { fuelType.value = it }, modifier = Modifier.weight(1f), label = { Text("Paliwo") }, singleLine = true)
    }
    Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
        DecimalField(fuelCapacity.value, { fuelCapacity.value = it }, "Zbiornik paliwa", "l", Modifier.weight(1f))
        DecimalField(waterCapacity.value, { waterCapacity.value = it }, "Zbiornik wody", "l", Modifier.weight(1f))
    }
    // Without a Row here there is no weight, so fillMaxWidth makes this last field span the column
    // alone.
    DecimalField(sailArea.value, { sailArea.value = it }, "Powierzchnia żagli", "m²", Modifier.fillMaxWidth())
}
