package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.model.VoyageDetails

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item.
 */
@Composable
fun LazyItemScope.VoyageSummaryItem(
    onMap: () -> Unit,
    details: VoyageDetails,
    selectedEventId: MutableState<Long>,
    onReplay: () -> Unit,
    onAnimation: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping anywhere on the card calls onMap.
        Card(onClick = onMap, shape = RoundedCornerShape(24.dp)) {
            // The state holder itself is passed rather than its value, so the selected event stays
            // owned by the caller.
            VoyageCardContent(details = details, selectedEventId = selectedEventId)
        }
        // Replay and animation need at least two track points
        if (details.track.size >= 2) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split the row's width evenly between the two buttons.
                OutlinedButton(onClick = onReplay, modifier = Modifier.weight(1f)) { Text("Odtwórz statycznie") }
                Button(onClick = onAnimation, modifier = Modifier.weight(1f)) { Text("Animacja") }
            }
        }
    }
}
