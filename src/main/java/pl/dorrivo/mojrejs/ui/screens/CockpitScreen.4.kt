package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Sos
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.ui.components.AppSectionTitle
import pl.dorrivo.mojrejs.ui.components.SectionCard
import pl.dorrivo.mojrejs.ui.theme.DangerRed
import pl.dorrivo.mojrejs.ui.theme.WarningOrange

// Voyage controls: start or resume, moor, finish the cruise and log events.
// The MOB button opens the MOB view on tap and raises the alarm on long press.
@Composable
private fun CockpitActions(
    voyage: Voyage,
    locked: Boolean,
    onStart: () -> Unit,
    onMoor: () -> Unit,
    onFinish: () -> Unit,
    onEvent: () -> Unit,
    onMob: () -> Unit,
    onOpenMob: () -> Unit,
    onAnchor: () -> Unit,
) {
    SectionCard(Modifier.padding(horizontal = 16.dp)) {
        AppSectionTitle(
            title = "Sterowanie rejsem",
            subtitle = if (locked) "Kokpit zablokowany — odblokuj go w nagłówku" else "Przytrzymaj przycisk MOB, aby uruchomić alarm",
        )

        // If VoyageStatus is an enum, this when must cover every status, so a new status needs its
        // own branch here.
        when (voyage.status) {
            // A moored voyage reuses the start action. The label below tells a first start apart
            // from resuming.
            VoyageStatus.PLANNED, VoyageStatus.MOORED -> {
                Button(
                    onClick = onStart,
                    enabled = !locked,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                ) {
                    // The content description is null because the text next to the icon already
                    // labels the button.
                    Icon(Icons.Outlined.PlayArrow, null)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        if (voyage.status == VoyageStatus.PLANNED) "Start" else "Wznów rejs",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            VoyageStatus.UNDERWAY -> {
                Button(
                    onClick = onMoor,
                    enabled = !locked,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = WarningOrange),
                ) {
                    Icon(Icons.Outlined.Flag, null)
                    Spacer(Modifier.width(10.dp))
                    Text("Postój", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }

            // A finished voyage gets no primary button, but the event and anchor-alarm buttons
            // below still render and are gated only by the lock.
            VoyageStatus.FINISHED -> Text("Rejs zakończony. Kokpit działa w trybie podglądu.")
        }

        // Both buttons have weight 1f, so they split the row width equally whatever their label
        // length.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = onEvent,
                enabled = !locked,
                modifier = Modifier.weight(1f),
            ) { Text("Zdarzenie") }

            OutlinedButton(
                onClick = onAnchor,
                enabled = !locked,
                modifier = Modifier.weight(1f),
            ) { Text("Alarm kotwiczny") }
        }

        // MOB is shown only while underway; taps are ignored while locked.
        // Tap → open the MOB view, long-press → trigger directly.
        if (voyage.status == VoyageStatus.UNDERWAY) {
            // The lock is checked inside the remembered lambdas because combinedClickable gets no
            // enabled flag here. The Surface therefore still shows press feedback while locked.
            // The remember keys rebuild both lambdas whenever locked or a callback changes, so a
            // lambda never keeps a stale lock value.
            Surface(
                shape = RoundedCornerShape(22.dp),
                color = DangerRed,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .combinedClickable(
                        onLongClick = remember(locked, onMob) { { if (!locked) onMob() } },
                        onClick = remember(locked, onOpenMob) { { if (!locked) onOpenMob() } },
                    ),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The Surface is DangerRed, so icon and text use onPrimary rather than the
                    // onSurface default.
                    Icon(Icons.Outlined.Sos, null, tint = MaterialTheme.colorScheme.onPrimary)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "MOB",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Black,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
        }

        // Finishing is offered from PLANNED and MOORED as well as UNDERWAY, not only while
        // sailing.
        if (voyage.status != VoyageStatus.FINISHED) {
            TextButton(
                onClick = onFinish,
                enabled = !locked,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Zakończ rejs") }
        }
    }
}
