package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.ForecastHour
import pl.dorrivo.mojrejs.model.MapOrientation
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.model.Stage
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.UiSettings
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.model.WeatherAlert
import pl.dorrivo.mojrejs.model.WeatherSnapshot
import pl.dorrivo.mojrejs.ui.map.SailingMap

@Composable
fun CockpitScreen(details: VoyageDetails?, weather: WeatherSnapshot?, forecast: List<ForecastHour>, alerts: List<WeatherAlert>, anchor: AnchorState, mob: MobNavigationState, uiSettings: UiSettings, onWeather: () -> Unit, onMap: () -> Unit, onAddEvent: (Long) -> Unit, onStart: (Long, String) -> Unit, onMoor: (Long, String) -> Unit, onFinish: (Long, String) -> Unit, onMob: () -> Unit, onMobRecovered: () -> Unit, onMobCancel: () -> Unit, onOpenMob: () -> Unit, onAnchorStart: (Double, Double, Double, Int) -> Unit, onAnchorStop: () -> Unit, onRefreshWeather: () -> Unit, onEmergencyPosition: () -> Unit) {
    val view = LocalView.current
    // Haptyczny feedback przy MOB zależy od ustawienia użytkownika.
    val haptic = LocalHapticFeedback.current
    // The haptic pulse fires before onMob and only when the setting is on. The lambda is rebuilt
    // only when settings, haptic or onMob change.
    val triggerMob = remember(uiSettings, haptic, onMob) {
        {
            if (uiSettings.hapticFeedback) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onMob()
        }
    }
    // The previous keepScreenOn value is restored on dispose. Toggling the setting re-runs the
    // effect, so the flag tracks the preference while the screen is shown.
    DisposableEffect(view, uiSettings.keepCockpitAwake) {
        val previous = view.keepScreenOn
        view.keepScreenOn = uiSettings.keepCockpitAwake
        onDispose { view.keepScreenOn = previous }
    }
    // While details is null, the remembered states below are not composed. Open dialogs and the
    // deck lock therefore start fresh once details returns.
    if (details == null) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }; return }
    val voyage = details.voyage
    val lastPoint = details.track.lastOrNull()
    val currentStage = details.stages.lastOrNull()
    // Holds "start", "moor" or "finish". The place dialog sends anything other than start or moor
    // to onFinish, and prefills start with the last stage's end place (or startPort if blank),
    // finish with endPort and moor with an empty field.
    var placeAction by remember { mutableStateOf<String?>(null) }
    var anchorDialog by remember { mutableStateOf(false) }
    var confirmFinish by remember { mutableStateOf(false) }
    // Blokada pokładu startuje z preferencji i resetuje się przy jej zmianie.
    var onDeckLocked by remember(uiSettings.cockpitLock) { mutableStateOf(uiSettings.cockpitLock) }
    // The highest severity is chosen by enum ordinal, so it depends on declaration order. On ties
    // the first alert in the list wins, and an empty list gives null and hides the banner.
    val primaryAlert = alerts.maxByOrNull { it.severity.ordinal }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Szerokie ekrany dostają mapę i panel pokładowy obok siebie zamiast jednej kolumny.
        val wide = maxWidth > 720.dp
        // Above 720 dp the map and panel share the row at roughly 1.25 : 0.9.
        if (wide) Row(Modifier.fillMaxSize()) {
            SailingMap(details.track, Modifier.weight(1.25f).fillMaxHeight(), details.waypoints, details.events, details.photos, mob, anchor = anchor, showAnchor = true, courseUp = uiSettings.mapOrientation == MapOrientation.COURSE_UP)
            // The anchor button stops an active alarm, otherwise it opens the setup dialog. No fix
            // check is made here; the dialog's confirm button handles that.
            CockpitPanel(voyage, currentStage, lastPoint, weather, forecast, primaryAlert, anchor, mob, onDeckLocked, { onDeckLocked = !onDeckLocked }, onMap, onWeather, onRefreshWeather, { placeAction = "start" }, { placeAction = "moor" }, { confirmFinish = true }, { onAddEvent(voyage.id) }, triggerMob, onMobRecovered, onMobCancel, onOpenMob, { if (anchor.enabled) onAnchorStop() else anchorDialog = true }, onEmergencyPosition, Modifier.weight(.9f).fillMaxHeight())
        } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 104.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { SosPanel(voyage, lastPoint, currentStage, onEmergencyPosition) }
            primaryAlert?.let { item { WeatherAlertsBanner(listOf(it), Modifier.padding(horizontal = 12.dp), forecastAction = onWeather) } }
            item { LiveTelemetry(lastPoint, detailed = true) }
            item { VoyageOverviewCard(voyage, currentStage) }
            item { DigitalCockpit(details.track, onMap) }
            item { WeatherPanel(weather, forecast, onWeather, onRefreshWeather) }
            // This item is added only while the anchor alarm or MOB is active. MobPanel still
            // hides itself when MOB is inactive.
            if (anchor.enabled || mob.active) item {
                Column {
                    // Starting the anchor from this list opens the dialog only when a track point
                    // exists.
                    AnchorPanel(anchor, onStart = { if (lastPoint != null) anchorDialog = true }, onStop = onAnchorStop)
                    MobPanel(mob, onCancel = onMobCancel, onRecovered = onMobRecovered, onOpenHelmMode = onOpenMob, modifier = Modifier.padding(horizontal = 12.dp))
                }
            }
            item { VoyageActions(voyage, currentStage, { onAddEvent(voyage.id) }, triggerMob, { placeAction = "start" }, { placeAction = "moor" }, { confirmFinish = true }) }
            item { FuturePluginsBanner() }
        }
    }
    // Potwierdzenie miejsca dla startu, postoju lub zakończenia rejsu.
    placeAction?.let { action -> val place = remember(action) { mutableStateOf(when (action) { "start" -> details.stages.lastOrNull()?.endPlace?.ifBlank { voyage.startPort } ?: voyage.startPort; "finish" -> voyage.endPort; else -> "" }) }; AlertDialog({ placeAction = null }, confirmButton = { Button({ when (action) { "start" -> onStart(voyage.id, place.value); "moor" -> onMoor(voyage.id, place.value); else -> onFinish(voyage.id, place.value) }; placeAction = null }) { Text("Potwierdź") } }, dismissButton = { TextButton({ placeAction = null }) { Text("Anuluj") } }, title = { Text(if (action == "start") if (voyage.status == VoyageStatus.MOORED) "Wypływam — nowy etap" else "Rozpocznij rejs" else if (action == "moor") "Zacumuj / rozpocznij postój" else "Zakończ rejs") }, text = { OutlinedTextField(place.value, { place.value = it }, Modifier.fillMaxWidth(), label = { Text("Miejsce") }) }) }
    // Zakończenie rejsu wymaga dodatkowego potwierdzenia.
    if (confirmFinish) {
        // Confirming here does not finish the voyage. It reopens the place dialog in "finish"
        // mode, so ending takes two confirmations.
        AlertDialog(
            onDismissRequest = { confirmFinish = false },
            confirmButton = {
                Button(
                    { confirmFinish = false; placeAction = "finish" },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Zakończ") }
            },
            dismissButton = { TextButton({ confirmFinish = false }) { Text("Anuluj") } },
            title = { Text("Zakończyć rejs?") },
            text = { Text("Czy na pewno chcesz zakończyć rejs?") }
        )
    }
    // Promień i opóźnienie alarmu kotwicznego ustawiane przed aktywacją.
    if (anchorDialog) {
        // Declared inside the `if`, so these states leave composition when the dialog closes and
        // every opening starts again at 50 m and 30 s.
        val radius = remember { mutableFloatStateOf(50f) }
        // With steps = 17 the radius slider has 19 stops over 20..200, i.e. 10 m apart. Grace uses
        // steps = 10 over 10..120, giving 12 stops 10 s apart.
        val grace = remember { mutableFloatStateOf(30f) }
        // The anchor centre is the last track point at the moment of confirming. The button is
        // disabled without a fix, and grace is truncated to whole seconds.
        AlertDialog({ anchorDialog = false }, confirmButton = { Button({ lastPoint?.let { onAnchorStart(it.latitude, it.longitude, radius.floatValue.toDouble(), grace.floatValue.toInt()) }; anchorDialog = false }, enabled = lastPoint != null) { Text("Kotwicz") } }, dismissButton = { TextButton({ anchorDialog = false }) { Text("Anuluj") } }, title = { Text("Alarm kotwiczny") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Promień bezpieczeństwa: ${radius.floatValue.toInt()} m", fontWeight = FontWeight.Bold); Slider(radius.floatValue, { radius.floatValue = it }, valueRange = 20f..200f, steps = 17); Text("Opóźnienie potwierdzenia: ${grace.floatValue.toInt()} s", fontWeight = FontWeight.Bold); Slider(grace.floatValue, { grace.floatValue = it }, valueRange = 10f..120f, steps = 10); Text("Alarm uwzględnia dokładność GPS i wymaga kilku kolejnych przekroczeń, aby ograniczyć fałszywe sygnały.", style = MaterialTheme.typography.bodySmall) } }) }
}

@Composable
private fun CockpitPanel(voyage: Voyage, stage: Stage?, point: TrackPoint?, snapshot: WeatherSnapshot?, forecast: List<ForecastHour>, alert: WeatherAlert?, anchor: AnchorState, mobState: MobNavigationState, deckLocked: Boolean, onDeckLockedToggle: () -> Unit, onMap: () -> Unit, onWeather: () -> Unit, onRefreshWeather: () -> Unit, onStart: () -> Unit, onMoor: () -> Unit, onFinish: () -> Unit, onAddEvent: () -> Unit, onMob: () -> Unit, onMobRecovered: () -> Unit, onMobCancel: () -> Unit, onOpenMob: () -> Unit, onAnchor: () -> Unit, onEmergencyPosition: () -> Unit, modifier: Modifier) {
    // The caller's weight and fillMaxHeight come first, then the padding is applied.
    LazyColumn(modifier = modifier.then(Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp)), contentPadding = PaddingValues(bottom = 104.dp), verticalArrangement = spacedBy(12.dp)) {
        alert?.let { weatherAlert -> item { WeatherAlertsBanner(listOf(weatherAlert), Modifier, mapAction = onMap, forecastAction = onWeather) } }
        item { VoyageOverviewCard(voyage, stage) }
        item { DeckActionsCard(voyage, stage, deckLocked, onDeckLockedToggle, onMap, onWeather, onStart, onMoor, onFinish, onAddEvent, onMob, onOpenMob) }
        item { SosPanel(voyage, point, stage, onEmergencyPosition) }
        // Both callbacks are onAnchor, which decides between start and stop in CockpitScreen.
        item { AnchorPanel(anchor, onAnchor, if (anchor.enabled) onAnchor else onAnchor) }
        item { MobPanel(mobState, onCancel = onMobCancel, onRecovered = onMobRecovered, onOpenHelmMode = onOpenMob) }
        item { LiveTelemetry(point, detailed = false, workbenchMode = false) }
        item { WeatherPanel(snapshot, forecast, onWeather, onRefreshWeather) }
        item { FuturePluginsBanner() }
    }
}

@Composable
private fun MobPanel(state: MobNavigationState, modifier: Modifier = Modifier, onOpenHelmMode: () -> Unit, onCancel: () -> Unit, onRecovered: () -> Unit) {
    // Renders nothing when inactive, so callers can place it unconditionally.
    if (!state.active) return
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Column(Modifier.padding(12.dp), verticalArrangement = spacedBy(4.dp)) {
            // Only MODE_RECOVERY shows the recovery text. Every other mode shows head-to-wind.
            Text("MOB — ${if (state.mode == MobNavigationState.MODE_RECOVERY) "powrót do osoby" else "twarzą do wiatru"}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
            // Angles are truncated, not rounded, so 359.7 shows as 359°.
            Text("Dystans: ${formatDistanceMeters(state.distanceMeters.toDouble())}  ·  Azymut: ${state.bearingDegrees.toInt()}°  ·  Namiar namiętny: ${state.reciprocalDegrees.toInt()}°")
            // The wind hint appears only when a wind direction is known.
            state.windDegrees?.let { Text("Wiatr ${it.toInt()}° → ustaw dziób na wiatr (45–60° przy falowaniu)") }
            Text("Po podjęciu osoby stuknij „Osoba podjęta” — ten przycisk wyłącza całkowicie tryb i wpis wraca do normalnego rejsu. „Porzuć” zamyka samo oznaczenie bez wpisu w dzienniku.")
            Row(horizontalArrangement = spacedBy(8.dp)) {
                Button(onOpenHelmMode, Modifier.weight(1f)) { Text("Tablica nawigatora") }
                Button(onRecovered, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8BC34A))) { Text("Osoba podjęta") }
                OutlinedButton(onCancel, Modifier.weight(1f)) { Text("Porzuć") }
            }
        }
    }
}
