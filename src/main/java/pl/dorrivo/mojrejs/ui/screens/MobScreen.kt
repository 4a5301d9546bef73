/*
 * Draws the man-overboard (MOB) screens. MobScreen shows a plain placeholder when the alarm is
 * inactive. When it is active, it shows a red alarm header over a map and a guidance panel, placed
 * side by side on wide layouts and stacked on narrow ones. MobGuidance turns the state's relative
 * turn, distance, course, ETA and GPS accuracy into text and tiles. Its finish buttons only ask
 * for confirmation, and the dialog in MobScreen is what calls onRecovered or onCancel. Sharing and
 * dialling 112 go out through Android intents in shareMob and call112, which
 * EmergencyPositionScreen also uses for the current GPS fix.
 */
package pl.dorrivo.mojrejs.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CrisisAlert
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.TurnLeft
import androidx.compose.material.icons.filled.TurnRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.ui.components.InstrumentTile
import pl.dorrivo.mojrejs.ui.components.MetricTile
import pl.dorrivo.mojrejs.ui.components.SafetyBanner
import pl.dorrivo.mojrejs.ui.map.SailingMap
import pl.dorrivo.mojrejs.ui.theme.DangerRed

/**
 * Top-level MOB screen. The caller supplies the navigation state and the recorded track, and gets
 * the two ending actions as callbacks that fire only after the user confirms in a dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MobScreen(
    state: MobNavigationState,
    track: List<TrackPoint>,
    onRecovered: () -> Unit,
    onCancel: () -> Unit,
) {
    // The context is read here during composition because the share and dial lambdas run later in
    // click handlers, where LocalContext cannot be read.
    val context = LocalContext.current
    // Pending confirmation: "recovered" or "cancel"; null when no dialog is shown
    val confirmEnd = remember { mutableStateOf<String?>(null) }
    // Inactive state renders only a title and a message. The return skips the alarm layout and
    // also the confirmation dialog below, so a pending confirmEnd value is not shown while the
    // alarm is inactive.
    if (!state.active) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Nawigacja MOB") },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                )
            },
            content = {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(it),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Brak aktywnej nawigacji MOB.",
                        textAlign = TextAlign.Center,
                    )
                }
            },
        )
        return
    }
    // Active alarm layout on a dark red background. The same colour is repeated in MobGuidance so
    // the panel blends into the screen.
    Scaffold(
        containerColor = Color(0xFF230607),
        content = { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // Full-width alarm banner with icon, title and the time the alarm started.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(DangerRed)
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.CrisisAlert,
                        null,
                        tint = Color.White,
                        modifier = Modifier.size(34.dp),
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "MOB AKTYWNY",
                            color = Color.White,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        // Accuracy is truncated rather than rounded by toInt, so a target accuracy
                        // of 7.9 m reads "±7 m".
                        Text(
                            "Od ${Formatters.time(state.startedAt)} • pozycja ±${state.targetAccuracyM.toInt()} m",
                            color = Color.White.copy(.86f),
                        )
                    }
                    Surface(
                        shape = CircleShape,
                        color = Color.White.copy(.18f),
                    ) {}
                }
                // BoxWithConstraints exposes the width this area actually gets, so the layout
                // choice follows the available space rather than the device type.
                BoxWithConstraints(
                    Modifier
                        .weight(1f),
                ) {
                    // At 760 dp or more, for example 800 dp, the map takes 64% of the width and
                    // the guidance 36%. Anything narrower uses the stacked layout.
                    val wide = maxWidth >= 760.dp
                    if (wide) {
                        Row(Modifier.fillMaxSize()) {
                            MobMap(state, track, Modifier.weight(.64f))
                            // In the side-by-side layout the panel's height is bounded by the row,
                            // so it gets its own vertical scroll; compact is false for wider
                            // spacing. The last two lambdas only set confirmEnd, which opens the
                            // dialog below instead of ending the alarm.
                            MobGuidance(
                                state,
                                Modifier
                                    .weight(.36f)
                                    .verticalScroll(rememberScrollState()),
                                false,
                                { shareMob(context, state) },
                                { call112(context) },
                                { confirmEnd.value = "recovered" },
                                { confirmEnd.value = "cancel" },
                            )
                        }
                    } else {
                        Column(Modifier.fillMaxSize()) {
                            // Stacked layout: the guidance keeps its natural height with compact
                            // spacing, and the map gets whatever height remains through
                            // weight(1f).
                            MobGuidance(
                                state,
                                Modifier.fillMaxWidth(),
                                true,
                                { shareMob(context, state) },
                                { call112(context) },
                                { confirmEnd.value = "recovered" },
                                { confirmEnd.value = "cancel" },
                            )
                            MobMap(
                                state,
                                track,
                                Modifier
                                    .fillMaxSize()
                                    .weight(1f),
                            )
                        }
                    }
                }
            }
        },
    )
    // The dialog is composed after the Scaffold so it appears over it. The stored string picks the
    // wording and which callback confirms. Any value other than "recovered" is treated as cancel.
    confirmEnd.value?.let { type ->
        val recovered = type == "recovered"
        AlertDialog(
            onDismissRequest = { confirmEnd.value = null },
            title = { Text(if (recovered) "Potwierdzić podjęcie osoby?" else "Anulować alarm MOB?") },
            text = {
                Text(
                    if (recovered)
                        "Zdarzenie zostanie zakończone i zapisane w dzienniku rejsu wraz z czasem, przebytą drogą i najmniejszą odległością od punktu."
                    else
                        "Użyj anulowania wyłącznie dla alarmu uruchomionego omyłkowo. Zdarzenie również pozostanie w dzienniku.",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirmEnd.value = null
                        if (recovered) onRecovered() else onCancel()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = DangerRed),
                ) {
                    Text(if (recovered) "Osoba podjęta / zakończ" else "Anuluj alarm")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmEnd.value = null }) { Text("Wróć") }
            },
        )
    }
}

/**
 * Map area for the alarm: the sailing map fills the box and a fixed safety warning sits on top of
 * it at the bottom.
 */
@Composable
private fun MobMap(
    state: MobNavigationState,
    track: List<TrackPoint>,
    modifier: Modifier,
) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // followPosition keeps the map centred on the boat while the MOB target is drawn from
        // mobState.
        SailingMap(
            track = track,
            modifier = Modifier.fillMaxSize(),
            mobState = state,
            followPosition = true,
        )
        // The banner is aligned to the bottom edge of the box and drawn after the map, so it
        // overlays the map rather than taking space from it.
        SafetyBanner(
            "Punkt zapisany w chwili alarmu",
            "Osoba może dryfować. Utrzymuj obserwację wzrokową i wykonuj właściwy manewr MOB.",
            DangerRed,
            Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp),
        )
    }
}

/**
 * Guidance panel without state of its own. Everything shown comes from state, and every button
 * only forwards to a callback. compact switches the vertical spacing from 12 dp to 8 dp.
 */
@Composable
private fun MobGuidance(
    state: MobNavigationState,
    modifier: Modifier,
    compact: Boolean = false,
    onShare: () -> Unit,
    onCall: () -> Unit,
    onRecovered: () -> Unit,
    onCancel: () -> Unit,
) {
    // The sign of the relative turn picks the side: positive means turn right, negative means turn
    // left.
    val relative = state.relativeTurnDeg
    // Deviations under 8° are treated as being on course
    val direction = when {
        // A null turn means no course is known yet, and a "determining course" message is shown.
        // The degrees are truncated, so -23.7 gives "turn 23° left", 7.9 counts as on course, and
        // exactly 8.0 gives "turn 8° right".
        relative == null -> "Ustalanie kursu…"
        kotlin.math.abs(relative) < 8.0 -> "Utrzymuj kurs"
        relative > 0 -> "Skręć ${kotlin.math.abs(relative).toInt()}° w prawo"
        else -> "Skręć ${kotlin.math.abs(relative).toInt()}° w lewo"
    }
    // Uses the same three tests as the text above, so the icon and the instruction always agree.
    // Change both together.
    val icon = when {
        relative == null -> Icons.Default.Navigation
        kotlin.math.abs(relative) < 8.0 -> Icons.Default.ArrowUpward
        relative > 0 -> Icons.Default.TurnRight
        else -> Icons.Default.TurnLeft
    }
    Column(
        modifier
            .background(Color(0xFF230607))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(shape = CircleShape, color = DangerRed) {
                Icon(
                    icon,
                    null,
                    tint = Color.White,
                    modifier = Modifier
                        .padding(15.dp)
                        .size(34.dp),
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    direction,
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The bearing is zero-padded to three digits with no decimals, so 5.4 shows as
                // "005°" followed by its compass direction. Locale.US keeps the formatting
                // independent of the device language. A missing bearing shows "—".
                Text(
                    "Kierunek do MOB ${
                        state.bearingToTargetDeg?.let {
                            "%03.0f° %s".format(java.util.Locale.US, it, GeoUtils.cardinalDirection(it))
                        } ?: "—"
                    }",
                    color = Color.White.copy(.78f),
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Under 1000 m the distance is shown as truncated whole metres, e.g. 999.9 → "999".
            // From 1000 m it is kilometres with two decimals, e.g. 1534 → "1.53". The unit is
            // chosen separately from the same threshold, with null treated as 0, so a missing
            // distance shows "—" with "m".
            InstrumentTile(
                "Odległość",
                state.distanceM?.let { distance ->
                    if (distance < 1000.0) distance.toInt().toString() else "%.2f".format(java.util.Locale.US, distance / 1000)
                } ?: "—",
                if ((state.distanceM ?: 0.0) < 1000.0) "m" else "km",
                Modifier.weight(1f),
                DangerRed,
            )
            // Course over ground is zero-padded to three digits like the bearing, e.g. 87.6 →
            // "088".
            InstrumentTile(
                "Kurs",
                state.currentCourseDeg?.let { "%03.0f".format(java.util.Locale.US, it) } ?: "—",
                "°",
                Modifier.weight(1f),
                Color(0xFFFFB4AB),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // ETA is written as minutes and seconds. Minutes are not capped into hours, and the
            // seconds part is left-padded with a zero to two characters.
            MetricTile(
                "ETA",
                state.etaSeconds?.let {
                    "${it / 60}:${(it % 60).toString().padStart(2, '0')}"
                } ?: "—",
                Modifier.weight(1f),
                Icons.Default.Timer,
            )
            // The return distance is not nullable, so this tile always shows a value, truncated to
            // whole metres.
            MetricTile(
                "Droga powrotna",
                "${state.returnDistanceM.toInt()} m",
                Modifier.weight(1f),
                Icons.Default.Route,
            )
            // Current GPS accuracy, as opposed to the accuracy stored with the target in the
            // header. It is truncated to whole metres.
            MetricTile(
                "GPS",
                state.currentAccuracyM?.let { "±${it.toInt()} m" } ?: "—",
                Modifier.weight(1f),
                Icons.Default.GpsFixed,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The share and 112 buttons split the row evenly and pass straight to the callbacks
            // from MobScreen.
            OutlinedButton(
                onClick = onShare,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            ) {
                Icon(Icons.Default.Share, null)
                Spacer(Modifier.width(6.dp))
                Text("Udostępnij")
            }
            OutlinedButton(
                onClick = onCall,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            ) {
                Icon(Icons.Default.Sos, null)
                Spacer(Modifier.width(6.dp))
                Text("112")
            }
        }
        // White button with red text so the recovery action stands out on the dark background. In
        // MobScreen this callback only opens the confirmation dialog.
        Button(
            onClick = onRecovered,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            colors = ButtonDefaults.buttonColors(Color.White, DangerRed),
        ) {
            Text("OSOBA PODJĘTA", fontWeight = FontWeight.Black)
        }
        // Cancel also only requests confirmation. A thinner, semi-transparent border keeps it
        // visually below the recovery action.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            border = BorderStroke(1.dp, Color.White.copy(.5f)),
        ) {
            Text("ANULUJ ALARM", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shares the position saved when the alarm was raised, not the current fix, as plain text.
 * Coordinates use six decimals and Locale.US, so the decimal separator is a dot even on a device
 * set to Polish, which would otherwise use a comma.
 */
private fun shareMob(context: Context, state: MobNavigationState) {
    val text = "MOB — pozycja alarmowa: ${"%.6f".format(java.util.Locale.US, state.targetLatitude)}, ${"%.6f".format(java.util.Locale.US, state.targetLongitude)}. Czas: ${Formatters.dateTime(state.startedAt)}. Dokładność GPS: ±${state.targetAccuracyM.toInt()} m."
    // createChooser makes the system show the app picker every time rather than reusing a default
    // share target.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
            "Udostępnij pozycję MOB",
        ),
    )
}

/**
 * ACTION_DIAL only opens the dialer with 112 filled in. The user still has to press call, which
 * matches the notice on the position screen, and no call permission is needed. A device with no
 * dialer, such as a Wi-Fi tablet, gets a message instead.
 */
private fun call112(context: Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:112")))
    } catch (_: ActivityNotFoundException) {
        // LENGTH_LONG gives the user more time to read the fallback instruction.
        Toast.makeText(context, "Brak aplikacji do wybierania numeru. Zadzwoń pod 112 z innego telefonu.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Shows the latest GPS fix for emergency use. Every input may be null, and missing values show "—"
 * or a no-position message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmergencyPositionScreen(
    latitude: Double?,
    longitude: Double?,
    accuracyM: Double?,
    courseDeg: Double?,
    speedMps: Double?,
    measuredAt: Long?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The share text is rebuilt on each recomposition from the current arguments. When either
    // coordinate is missing, only a no-position notice is shared.
    val text = if (latitude == null || longitude == null) {
        "Brak aktualnej pozycji GPS."
    } else {
        "Pozycja: ${"%.6f".format(java.util.Locale.US, latitude)}, ${"%.6f".format(java.util.Locale.US, longitude)}; dokładność ±${accuracyM?.toInt() ?: 0} m; kurs ${Formatters.course(courseDeg)}; prędkość ${Formatters.speed(speedMps)}; pomiar ${Formatters.dateTime(measuredAt)}"
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Pozycja alarmowa") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
            )
        },
        content = { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Icon(
                    Icons.Default.MyLocation,
                    null,
                    Modifier.size(72.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    "AKTUALNA POZYCJA",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Latitude and longitude get separate large lines so they can be read out over a
                // radio or phone.
                Text(
                    latitude?.let { "%.6f".format(java.util.Locale.US, it) } ?: "—",
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.displaySmall,
                )
                Text(
                    longitude?.let { "%.6f".format(java.util.Locale.US, it) } ?: "—",
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.displaySmall,
                )
                Text("Dokładność: ${accuracyM?.let { "±${it.toInt()} m" } ?: "—"} • ${Formatters.dateTime(measuredAt)}")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MetricTile("Kurs", Formatters.course(courseDeg), Modifier.weight(1f))
                    MetricTile("Prędkość", Formatters.speed(speedMps), Modifier.weight(1f))
                }
                // Same chooser-based plain-text share as shareMob, but with the current fix. The
                // button is enabled only when latitude is not null.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, text)
                                    },
                                "Udostępnij pozycję",
                            ),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = latitude != null,
                ) {
                    Icon(Icons.Default.Share, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Wyślij pozycję poprzez wybrany kanał")
                }
                // Reuses call112, so this screen opens the dialer with the number filled in and
                // shows the same fallback message when no dialer exists.
                OutlinedButton(
                    onClick = { call112(context) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Default.Sos, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Otwórz wybieranie 112")
                }
                // This notice describes what call112 does: the dialer opens, but the user places
                // the call.
                Text(
                    "Numer alarmowy wybierasz świadomie. Aplikacja nie wykonuje połączenia automatycznie.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
