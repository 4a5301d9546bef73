/*
 * Adds the technical-data card to a lazy list as one item. The engine and fuel-type states hold
 * strings, while the eight dimension, power and capacity states hold Doubles. Every state is
 * passed through unchanged, so the caller keeps ownership of all of them.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import pl.dorrivo.mojrejs.ui.components.SectionCard

@Suppress("FunctionName")
internal fun LazyListScope.TechnicalDataSectionItem(
    engineState: MutableState<String>,
    sailAreaState: MutableState<Double>,
    lengthState: MutableState<Double>,
    widthState: MutableState<Double>,
    draftState: MutableState<Double>,
    mastState: MutableState<Double>,
    enginePowerState: MutableState<Double>,
    fuelTypeState: MutableState<String>,
    fuelCapacityState: MutableState<Double>,
    waterCapacityState: MutableState<Double>,
) {
    // One item holds the whole card, so its content scrolls as a single list entry.
    item {
        SectionCard {
            // Arguments are passed by name. Swapping two Double states here would still compile,
            // so keep each name matched to its value.
            BoatEditorSections(
                engine = engineState,
                sailArea = sailAreaState,
                length = lengthState,
                width = widthState,
                draft = draftState,
                mast = mastState,
                enginePower = enginePowerState,
                fuelType = fuelTypeState,
                fuelCapacity = fuelCapacityState,
                waterCapacity = waterCapacityState
            )
        }
    }
}
