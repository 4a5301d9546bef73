package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.ui.components.SafetyBanner
import pl.dorrivo.mojrejs.ui.components.SectionCard
import pl.dorrivo.mojrejs.ui.theme.DangerRed
import pl.dorrivo.mojrejs.ui.theme.SuccessGreen
import pl.dorrivo.mojrejs.ui.theme.WarningOrange

// Safety status card: lists the MOB and anchor alarm states and their action buttons.
@Composable
private fun SafetyStatusCard(
    anchor: AnchorState,
    mob: MobNavigationState,
    onOpenMob: () -> Unit,
    onAnchor: () -> Unit,
    onMobRecovered: () -> Unit,
    onMobCancel: () -> Unit
) {
    SectionCard(Modifier.padding(horizontal = 16.dp)) {
        if (mob.active) {
            // A null distance means no fix yet, so the waiting text is shown instead of a number.
            SafetyBanner(
                title = "MOB AKTYWNY",
                value = mob.distanceM?.let { "${it.toInt()} m do punktu" } ?: "Oczekiwanie na GPS",
                color = DangerRed,
                action = { TextButton(onClick = onOpenMob) { Text("Mapa", color = Color.White) } }
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Equal weights split the row evenly between recovery and cancel.
                Button(
                    onClick = onMobRecovered,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SuccessGreen
                    )
                ) { Text("Odzyskałem rufami") }
                OutlinedButton(
                    onClick = onMobCancel,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = DangerRed)
                ) { Text("Anuluj falszywy") }
            }
        }
        // Checked independently of the MOB block, so both banners can show at once, MOB first;
        // with neither active the card is left empty.
        if (anchor.enabled) {
            // The radius suffix always appears, even before a GPS fix; distances are truncated, so
            // 12.9 m reads as "12 m". Red replaces orange only while the alarm is firing.
            SafetyBanner(
                title = "Alarm kotwiczny",
                value = (anchor.lastDistanceM?.let { "${it.toInt()} m od kotwicy" } ?: "Czuwanie GPS") +
                    " • promień ${anchor.radiusM.toInt()} m",
                color = if (anchor.alarmActive) DangerRed else WarningOrange,
                action = { TextButton(onClick = onAnchor) { Text("Ustawienia", color = Color.White) } }
            )
        }
    }
}
