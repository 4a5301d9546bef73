/*
 * Shows the live cockpit for one voyage: a spinner until the details arrive, then either the map
 * beside a side panel (wider than 720 dp) or a single scrolling column of cards. CockpitScreen
 * owns all the short-lived UI state: the pending place action, the anchor dialog, the finish
 * confirmation and the deck lock. The child composables get only lambdas that flip that state or
 * pass straight through to the caller. Voyage changes go out through onStart, onMoor, onFinish and
 * onAnchorStart only after a dialog is confirmed. Finishing takes two steps: the confirmation
 * dialog opens the place dialog, and only that dialog calls onFinish.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Opacity
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Sos
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.sp
import java.util.Locale
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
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
import pl.dorrivo.mojrejs.ui.components.AppSectionTitle
import pl.dorrivo.mojrejs.ui.components.MetricTile
import pl.dorrivo.mojrejs.ui.components.SafetyBanner
import pl.dorrivo.mojrejs.ui.components.SectionCard
import pl.dorrivo.mojrejs.ui.components.VoyageStatusChip
import pl.dorrivo.mojrejs.ui.components.severityColor
import pl.dorrivo.mojrejs.ui.map.SailingMap
import pl.dorrivo.mojrejs.ui.theme.DangerRed
import pl.dorrivo.mojrejs.ui.theme.SuccessGreen
import pl.dorrivo.mojrejs.ui.theme.WarningOrange

@Composable
fun CockpitScreen(details: VoyageDetails?, weather: WeatherSnapshot?, forecast: List<ForecastHour>, alerts: List<WeatherAlert>, anchor: AnchorState, mob: MobNavigationState, uiSettings: UiSettings, onWeather: () -> Unit, onMap: () -> Unit, onAddEvent: (Long) -> Unit, onStart: (Long, String) -> Unit, onMoor: (Long, String) -> Unit, onFinish: (Long, String) -> Unit, onMob: () -> Unit, onMobRecovered: () -> Unit, onMobCancel: () -> Unit, onOpenMob: () -> Unit, onAnchorStart: (Double, Double, Double, Int) -> Unit, onAnchorStop: () -> Unit, onRefreshWeather: () -> Unit, onEmergencyPosition: () -> Unit) {
    // The host view is needed to set keepScreenOn directly, since the effect below changes it for
    // as long as the cockpit is composed.
    val view = LocalView.current
    // Haptyczny feedback przy MOB zależy od ustawienia użytkownika.
    val haptic = LocalHapticFeedback.current
    // The lambda is remembered under these three keys, so children get the same instance until the
    // setting, the haptic source or the callback changes. The haptic pulse comes before onMob, and
    // with hapticFeedback off only onMob runs.
    val triggerMob = remember(uiSettings, haptic, onMob) {
        {
            if (uiSettings.hapticFeedback) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onMob()
        }
    }
    // When keepCockpitAwake changes, Compose first runs onDispose to restore the old flag and then
    // records it again. Example: the view was off and the setting is true, so the screen stays on
    // while the cockpit shows and goes back to off when it leaves.
    DisposableEffect(view, uiSettings.keepCockpitAwake) {
        val previous = view.keepScreenOn
        view.keepScreenOn = uiSettings.keepCockpitAwake
        onDispose { view.keepScreenOn = previous }
    }
    // The effect above sits before this return, so the screen-on flag applies while loading too.
    // Nothing below, including the dialog state, is composed until details is non-null.
    if (details == null) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }; return }
    val voyage = details.voyage
    // This is the last element of the track, or null for an empty track. A null makes the cards
    // show "Oczekiwanie na GPS" and keeps the anchor dialog's confirm button disabled.
    val lastPoint = details.track.lastOrNull()
    // The last stage in the list is treated as the current one; with no stages it is null, and the
    // cards fall back to the voyage's ports or title.
    val currentStage = details.stages.lastOrNull()
    // Holds "start", "moor", "finish" or null, and any non-null value opens the place dialog. That
    // dialog prefills the place: for "start", the last stage's endPlace, or startPort if it is
    // blank or there is no stage; for "finish", endPort; for "moor", empty. On confirm it calls
    // the matching callback with voyage.id and the edited text, then clears the action.
    var placeAction by remember { mutableStateOf<String?>(null) }
    // True while the anchor dialog is open; the dialog's sliders live inside it, so their values
    // exist only while it shows.
    var anchorDialog by remember { mutableStateOf(false) }
    // First step of finishing: this dialog only leads to the place dialog and never calls onFinish
    // itself.
    var confirmFinish by remember { mutableStateOf(false) }
    // Blokada pokładu startuje z preferencji i resetuje się przy jej zmianie.
    var deckLocked by remember(uiSettings.cockpitLock) { mutableStateOf(uiSettings.cockpitLock) }
    // The alert with the highest severity ordinal; on a tie maxByOrNull keeps the first such alert
    // in the list. An empty list gives null and no banner. Both layouts show only this one alert.
    val primaryAlert = alerts.maxByOrNull { it.severity.ordinal }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Szerokie ekrany dostają mapę i panel pokładowy obok siebie zamiast jednej kolumny.
        val wide = maxWidth > 720.dp
        if (wide) Row(Modifier.fillMaxSize()) {
            // With weights 1.25 and 0.9, the map takes 1.25 / 2.15 of the row, about 58%. The map
            // turns course-up only when the orientation setting is COURSE_UP.
            SailingMap(details.track, Modifier.weight(1.25f).fillMaxHeight(), details.waypoints, details.events, details.photos, mob, anchorState = anchor, courseUp = uiSettings.mapOrientation == MapOrientation.COURSE_UP)
            // The anchor lambda checks anchor.enabled each time it is called: when armed it stops
            // the alarm at once, otherwise it opens the dialog. The deck lock toggle is passed in,
            // so the lock works in this layout.
            CockpitPanel(voyage, currentStage, lastPoint, weather, forecast, primaryAlert, anchor, mob, deckLocked, { deckLocked = !deckLocked }, onMap, onWeather, onRefreshWeather, { placeAction = "start" }, { placeAction = "moor" }, { confirmFinish = true }, { onAddEvent(voyage.id) }, triggerMob, onMobRecovered, onMobCancel, onOpenMob, { if (anchor.enabled) onAnchorStop() else anchorDialog = true }, onEmergencyPosition, Modifier.weight(.9f).fillMaxHeight())
        } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 104.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // In the single column the emergency position comes first, ahead of alerts and
            // instruments.
            item { SosPanel(voyage, lastPoint, currentStage, onEmergencyPosition) }
            // The item is added only when an alert exists. It gets a forecast action but no map
            // action, because this layout already shows the small map card.
            primaryAlert?.let { item { WeatherAlertsBanner(listOf(it), Modifier.padding(horizontal = 12.dp), forecastAction = onWeather) } }
            // detailed = true adds the position and time line under the large instruments.
            item { LiveTelemetry(lastPoint, detailed = true) }
            item { VoyageOverviewCard(voyage, currentStage) }
            item { DigitalCockpit(details.track, onMap) }
            item { WeatherCockpitCard(weather, forecast, onWeather, onRefreshWeather) }
            // The item appears when either mode runs, and inside it the anchor panel always shows.
            // With only MOB active, the anchor panel reads "Wyłączony" and offers arming. MobPanel
            // draws nothing while MOB is inactive.
            if (anchor.enabled || mob.active) item {
                Column {
                    // Arming from here opens the dialog only with a fix; with no track point the
                    // button does nothing.
                    AnchorPanel(anchor, onStart = { if (lastPoint != null) anchorDialog = true }, onStop = onAnchorStop)
                    MobPanel(mob, onCancel = onMobCancel, onRecovered = onMobRecovered, onOpenHelmMode = onOpenMob, modifier = Modifier.padding(horizontal = 12.dp))
                }
            }
            // locked is not passed, so the default false applies and deckLocked has no effect on
            // these buttons. The onAnchor argument makes the anchor button appear in this card.
            item { VoyageActions(voyage, currentStage, { onAddEvent(voyage.id) }, triggerMob, { placeAction = "start" }, { placeAction = "moor" }, { confirmFinish = true }, onAnchor = { if (anchor.enabled) onAnchorStop() else anchorDialog = true }) }
            item { FuturePluginsBanner() }
        }
    }
    // Potwierdzenie miejsca dla startu, postoju lub zakończenia rejsu.
    placeAction?.let { action -> val place = remember(action) { mutableStateOf(when (action) { "start" -> details.stages.lastOrNull()?.endPlace?.ifBlank { voyage.startPort } ?: voyage.startPort; "finish" -> voyage.endPort; else -> "" }) }; AlertDialog({ placeAction = null }, confirmButton = { Button({ when (action) { "start" -> onStart(voyage.id, place.value); "moor" -> onMoor(voyage.id, place.value); else -> onFinish(voyage.id, place.value) }; placeAction = null }) { Text("Potwierdź") } }, dismissButton = { TextButton({ placeAction = null }) { Text("Anuluj") } }, title = { Text(if (action == "start") if (voyage.status == VoyageStatus.MOORED) "Wypływam — nowy etap" else "Rozpocznij rejs" else if (action == "moor") "Zacumuj / rozpocznij postój" else "Zakończ rejs") }, text = { OutlinedTextField(place.value, { place.value = it }, Modifier.fillMaxWidth(), label = { Text("Miejsce") }) }) }
    // Zakończenie rejsu wymaga dodatkowego potwierdzenia.
    if (confirmFinish) {
        // Confirming closes this dialog and sets placeAction to "finish", so the place dialog
        // opens next with endPort filled in.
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
        // Both values are remembered inside the if-block, so each new opening of the dialog starts
        // again at 50 m and 30 s. With 20..200 and 17 steps the slider has 19 stops, 10 m apart
        // (20, 30 … 200), so 50 is one of them.
        val radius = remember { mutableFloatStateOf(50f) }
        // With 10..120 and 10 steps there are 12 stops, 10 s apart (10, 20 … 120); 30 is one of
        // them.
        val grace = remember { mutableFloatStateOf(30f) }
        // Confirm is enabled only with a fix and anchors at the last point's latitude and
        // longitude. It passes the radius as Double and the delay truncated to whole seconds, then
        // closes the dialog.
        AlertDialog({ anchorDialog = false }, confirmButton = { Button({ lastPoint?.let { onAnchorStart(it.latitude, it.longitude, radius.floatValue.toDouble(), grace.floatValue.toInt()) }; anchorDialog = false }, enabled = lastPoint != null) { Text("Kotwicz") } }, dismissButton = { TextButton({ anchorDialog = false }) { Text("Anuluj") } }, title = { Text("Alarm kotwiczny") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Promień bezpieczeństwa: ${radius.floatValue.toInt()} m", fontWeight = FontWeight.Bold); Slider(radius.floatValue, { radius.floatValue = it }, valueRange = 20f..200f, steps = 17); Text("Opóźnienie potwierdzenia: ${grace.floatValue.toInt()} s", fontWeight = FontWeight.Bold); Slider(grace.floatValue, { grace.floatValue = it }, valueRange = 10f..120f, steps = 10); Text("Alarm uwzględnia dokładność GPS i wymaga kilku kolejnych przekroczeń, aby ograniczyć fałszywe sygnały.", style = MaterialTheme.typography.bodySmall) } }) }
}

/**
 * Side panel for the wide layout, stacked in one scrolling list: the top alert, the overview, deck
 * actions, position, anchor, MOB, small telemetry tiles, weather and the closing note. It receives
 * the deck lock state and its toggle from CockpitScreen and passes them to the deck actions. All
 * other callbacks pass through unchanged.
 */
@Composable
private fun CockpitPanel(voyage: Voyage, stage: Stage?, point: TrackPoint?, snapshot: WeatherSnapshot?, forecast: List<ForecastHour>, alert: WeatherAlert?, anchor: AnchorState, mobState: MobNavigationState, deckLocked: Boolean, onDeckLockedToggle: () -> Unit, onMap: () -> Unit, onWeather: () -> Unit, onRefreshWeather: () -> Unit, onStart: () -> Unit, onMoor: () -> Unit, onFinish: () -> Unit, onAddEvent: () -> Unit, onMob: () -> Unit, onMobRecovered: () -> Unit, onMobCancel: () -> Unit, onOpenMob: () -> Unit, onAnchor: () -> Unit, onEmergencyPosition: () -> Unit, modifier: Modifier) {
    // Padding is chained after the caller's modifier, so the caller's weight and fillMaxHeight
    // come first. The side and top insets fall inside that space.
    LazyColumn(modifier = modifier.then(Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp)), contentPadding = PaddingValues(bottom = 104.dp), verticalArrangement = spacedBy(12.dp)) {
        // Unlike the single column, this banner gets both a map and a forecast button.
        alert?.let { weatherAlert -> item { WeatherAlertsBanner(listOf(weatherAlert), Modifier, mapAction = onMap, forecastAction = onWeather) } }
        item { VoyageOverviewCard(voyage, stage) }
        item { DeckActionsCard(voyage, stage, deckLocked, onDeckLockedToggle, onMap, onWeather, onStart, onMoor, onFinish, onAddEvent, onMob, onOpenMob) }
        item { SosPanel(voyage, point, stage, onEmergencyPosition) }
        // The same lambda serves both buttons. It already chooses between stopping and opening the
        // dialog from anchor.enabled, which matches the button AnchorPanel shows.
        item { AnchorPanel(anchor, onAnchor, onAnchor) }
        // Placed without a condition, because MobPanel returns early when MOB is inactive.
        item { MobPanel(mobState, onCancel = onMobCancel, onRecovered = onMobRecovered, onOpenHelmMode = onOpenMob) }
        // largeInstruments = false swaps the large speed and course row for two compact tiles, and
        // detailed = false leaves out the position line.
        item { LiveTelemetry(point, detailed = false, largeInstruments = false) }
        item { WeatherCockpitCard(snapshot, forecast, onWeather, onRefreshWeather) }
        item { FuturePluginsBanner() }
    }
}

/**
 * Active-MOB card that callers may place without a condition. It reads distance and bearing from
 * the state and offers three ways out: the helm view, recovery and cancelling.
 */
@Composable
private fun MobPanel(state: MobNavigationState, modifier: Modifier = Modifier, onOpenHelmMode: () -> Unit, onCancel: () -> Unit, onRecovered: () -> Unit) {
    // An early return before the Card means an inactive state takes no space in the list beyond
    // its item.
    if (!state.active) return
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Column(Modifier.padding(12.dp), verticalArrangement = spacedBy(4.dp)) {
            // Once a fix gives a distance to the point the text shows the return; before that, head-to-wind.
            Text("MOB — ${if (state.distanceM != null) "powrót do osoby" else "twarzą do wiatru"}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
            // Angles are truncated, not rounded, so 359.7 shows as 359°; the reciprocal is the bearing
            // turned by 180°. Without a fix the values show "—".
            Text("Dystans: ${state.distanceM?.let(::formatDistanceMeters) ?: "—"}  ·  Azymut: ${state.bearingToTargetDeg?.toInt() ?: "—"}°  ·  Namiar namiętny: ${state.bearingToTargetDeg?.let { GeoUtils.normalizeBearing(it + 180).toInt() } ?: "—"}°")
            Text("Po podjęciu osoby stuknij „Osoba podjęta” — ten przycisk wyłącza całkowicie tryb i wpis wraca do normalnego rejsu. „Porzuć” zamyka samo oznaczenie bez wpisu w dzienniku.")
            Row(horizontalArrangement = spacedBy(8.dp)) {
                Button(onOpenHelmMode, Modifier.weight(1f)) { Text("Tablica nawigatora") }
                // The green is a fixed colour literal rather than a theme colour, so it stays the
                // same in dark theme.
                Button(onRecovered, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8BC34A))) { Text("Osoba podjęta") }
                OutlinedButton(onCancel, Modifier.weight(1f)) { Text("Porzuć") }
            }
        }
    }
}

/**
 * Another panel layout. A header with lock and emergency buttons comes first, then the top alert,
 * the speed and course row, the metrics row and weather. Next come a safety card while a mode
 * runs, the voyage controls and a map button. The deck lock reaches the header and CockpitActions,
 * whose buttons it disables.
 */
@Composable
private fun CockpitStripPanel(
    voyage: Voyage,
    stage: Stage?,
    last: TrackPoint?,
    weather: WeatherSnapshot?,
    forecast: List<ForecastHour>,
    topAlert: WeatherAlert?,
    anchor: AnchorState,
    mob: MobNavigationState,
    deckLocked: Boolean,
    onToggleLock: () -> Unit,
    onMap: () -> Unit,
    onWeather: () -> Unit,
    onRefreshWeather: () -> Unit,
    onStart: () -> Unit,
    onMoor: () -> Unit,
    onFinish: () -> Unit,
    onEvent: () -> Unit,
    onMob: () -> Unit,
    onMobRecovered: () -> Unit,
    onMobCancel: () -> Unit,
    onOpenMob: () -> Unit,
    onAnchor: () -> Unit,
    onEmergencyPosition: () -> Unit,
    modifier: Modifier,
) {
    // The horizontal padding sits in contentPadding, so items scroll under the edge insets; the 50
    // dp bottom leaves room below the map button.
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 50.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header gets the last fix for its GPS line and carries the lock toggle.
        item { CockpitHeader(voyage, last, deckLocked, onToggleLock, onEmergencyPosition) }
        // Added only when an alert exists; the weather callback is its only action.
        topAlert?.let { item { TopAlertItem(it, onWeather) } }
        item { SpeedCourseRow(last) }
        item { MetricsRow(stage, voyage, last) }
        item { WeatherCockpitCard(weather, forecast, onWeather, onRefreshWeather) }
        // Safety strip is shown only while anchor watch or MOB navigation is running
        if (anchor.enabled || mob.active) {
            item {
                SafetyStatusCard(
                    anchor = anchor,
                    mob = mob,
                    onOpenMob = onOpenMob,
                    onAnchor = onAnchor,
                    onMobRecovered = onMobRecovered,
                    onMobCancel = onMobCancel,
                )
            }
        }
        item {
            // Arguments are positional, in CockpitActions' parameter order, with deckLocked going
            // to locked.
            CockpitActions(
                voyage,
                deckLocked,
                onStart,
                onMoor,
                onFinish,
                onEvent,
                onMob,
                onOpenMob,
                onAnchor,
            )
        }
        item { LiveMapButton(onMap) }
    }
}

// Weather card on the cockpit screen: current readings and a short forecast preview.
@Composable
private fun WeatherCockpitCard(
    weather: WeatherSnapshot?,
    forecast: List<ForecastHour>,
    onWeather: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) = SectionCard(modifier) {
    // The subtitle shows either the no-data notice or the capture time and source. The refresh
    // icon shows in both cases.
    AppSectionTitle("Pogoda", if (weather == null) "Brak aktualnych danych" else "Aktualizacja ${Formatters.time(weather.capturedAt)} • ${weather.source}") {
        IconButton(onRefresh) { Icon(Icons.Default.Refresh, contentDescription = "Odśwież") }
    }
    // With no snapshot, a full-width refresh button replaces the tiles, the forecast line and the
    // details link.
    if (weather == null) Button(onRefresh, Modifier.fillMaxWidth()) { Text("Odśwież pogodę") } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The wind tile's subtitle joins the compass direction of the wind with the gust
            // speed.
            MetricTile("Wiatr", Formatters.wind(weather.windSpeedKn), Modifier.weight(1f), Icons.Default.Air, "${GeoUtils.cardinalDirection(weather.windDirectionDeg)} • porywy ${Formatters.wind(weather.windGustKn)}")
            MetricTile("Temperatura", Formatters.temperature(weather.temperatureC), Modifier.weight(1f), Icons.Default.Thermostat, Formatters.weatherDescription(weather.weatherCode))
        }
        // Skips the first forecast entry and takes up to three after it. Example: ten entries show
        // entries 2–4; two entries show only the second; one or none shows no line.
        val next = forecast.drop(1).take(3)
        if (next.isNotEmpty()) Text(next.joinToString("   ") { "${Formatters.time(it.forecastTime)} ${Formatters.wind(it.windGustKn)}" }, style = MaterialTheme.typography.bodySmall)
        // align(Alignment.End) needs a ColumnScope, so SectionCard's content is laid out as a
        // column and this link sits at its right edge.
        TextButton(onWeather, Modifier.align(Alignment.End)) { Text("Szczegóły i prognoza") }
    }
}

/**
 * Fuller weather card: wind, temperature, precipitation and pressure tiles, then up to twelve
 * forecast entries in rows of three. The refresh icon comes from refreshAction.
 */
@Composable
private fun WeatherFullCard(weather: WeatherSnapshot?, forecast: List<ForecastHour>, onRefresh: () -> Unit) = SectionCard {
    AppSectionTitle("Pogoda i prognoza", "Open-Meteo dla położenia użytkownika", action = refreshAction(onRefresh))
    // Without a snapshot only the hint text shows, and the forecast grid is skipped even if
    // forecast has entries.
    if (weather == null) Text("Brak danych pogodowych. Włącz lokalizację i odśwież prognozę.") else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MetricTile("Wiatr", "${Formatters.wind(weather.windSpeedKn)} ${GeoUtils.cardinalDirection(weather.windDirectionDeg)}", Modifier.weight(1f), Icons.Default.Air, "Porywy ${Formatters.wind(weather.windGustKn)}")
            MetricTile("Temperatura", Formatters.temperature(weather.temperatureC), Modifier.weight(1f), Icons.Default.Thermostat, Formatters.weatherDescription(weather.weatherCode))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MetricTile("Opad", Formatters.precipitation(weather.precipitationMm), Modifier.weight(1f), Icons.Default.Opacity, "")
            // A null pressure shows "— hPa"; otherwise the value is truncated, so 1013.8 shows as
            // 1013.
            MetricTile("Ciśnienie", "${weather.pressureHpa?.toInt() ?: "—"} hPa", Modifier.weight(1f), Icons.Default.Speed, "")
        }
        // The snapshot carries no marine warnings, so the card shows the notice that they are unavailable.
        Text("Marine Open-Meteo niedostępny lub brak danych morskich.", style = MaterialTheme.typography.bodySmall)
        // Unlike the cockpit card, this keeps the first entry and takes up to the first twelve.
        val range = forecast.take(12)
        if (range.isNotEmpty()) {
            Text("Prognoza powrotu", fontWeight = FontWeight.SemiBold)
            // Example: eight entries make rows of 3, 3 and 2.
            range.chunked(3).forEach { chunk ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    chunk.forEach { f ->
                        MetricTile(Formatters.time(f.forecastTime), Formatters.wind(f.windGustKn), Modifier.weight(1f), Icons.Default.Air, Formatters.temperature(f.temperatureC))
                    }
                    // Fills short rows with weighted spacers, so the last tiles of an 8-entry list
                    // keep the width of a third rather than stretching to halves.
                    repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

// Voyage controls: start or resume, moor, finish the cruise and log events.
// The MOB button opens the MOB view on tap and raises the alarm on long press.
@OptIn(ExperimentalFoundationApi::class)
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
    // Every action below is disabled, or ignored, while locked is true; the subtitle tells the
    // user where to unlock.
    SectionCard(Modifier.padding(horizontal = 16.dp)) {
        AppSectionTitle(
            title = "Sterowanie rejsem",
            subtitle = if (locked) "Kokpit zablokowany — odblokuj go w nagłówku" else "Przytrzymaj przycisk MOB, aby uruchomić alarm",
        )

        // The when covers four statuses; PLANNED and MOORED both lead to onStart and differ only
        // in the label.
        when (voyage.status) {
            VoyageStatus.PLANNED, VoyageStatus.MOORED -> {
                Button(
                    onClick = onStart,
                    enabled = !locked,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                ) {
                    Icon(Icons.Outlined.PlayArrow, null)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        if (voyage.status == VoyageStatus.PLANNED) "Start" else "Wznów rejs",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // While underway the main button moors the boat and calls onMoor.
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

            // A finished voyage has no primary action, and the finish button below is hidden too.
            VoyageStatus.FINISHED -> Text("Rejs zakończony. Kokpit działa w trybie podglądu.")
        }

        // Event and anchor buttons show in every status, including FINISHED, and depend only on
        // the lock.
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

        // Hidden once the voyage is FINISHED; otherwise shown but disabled while locked.
        if (voyage.status != VoyageStatus.FINISHED) {
            TextButton(
                onClick = onFinish,
                enabled = !locked,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Zakończ rejs") }
        }
    }
}

// Header bar of the cockpit: voyage title and status, GPS status line, emergency and deck lock buttons.
@Composable
private fun CockpitHeader(
    voyage: Voyage,
    last: TrackPoint?,
    locked: Boolean,
    onToggleLock: () -> Unit,
    onEmergency: () -> Unit,
) {
    // Header bar for the strip layout: the voyage title and status chip on the left, the emergency
    // and lock buttons on the right.
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(voyage.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    VoyageStatusChip(voyage.status)
                }
                // Accuracy is truncated, so 7.9 m shows as "GPS ±7 m".
                val gps = if (last == null) "Oczekiwanie na GPS" else "GPS ±${last.accuracyM.toInt()} m"
                // The clock is read while composing, so the time shown changes only when the
                // header recomposes.
                Text(
                    "$gps • ${Formatters.dateTime(System.currentTimeMillis())}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = onEmergency) { Icon(Icons.Outlined.Warning, contentDescription = null) }
            IconButton(onClick = onToggleLock) {
                Icon(
                    if (locked) Icons.Outlined.Lock else Icons.Outlined.LockOpen,
                    if (locked) "Odblokuj pokład" else "Zablokuj pokład",
                    tint = if (locked) Color(0xFFFF8A65) else Color.Unspecified
                )
            }
        }
    }
}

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
    // The MOB and anchor sections are independent, so both can show at once; if neither is active
    // the card is empty, which is why its caller checks first.
    SectionCard(Modifier.padding(horizontal = 16.dp)) {
        if (mob.active) {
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
                // Recovery and cancel sit side by side at equal weight under the banner and go
                // straight to the given callbacks.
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
        if (anchor.enabled) {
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

// Position of the last fix and the way to the emergency position screen.
@Composable
private fun SosPanel(voyage: Voyage, point: TrackPoint?, stage: Stage?, onEmergencyPosition: () -> Unit) = SectionCard {
    // The subtitle names the current stage's number and starting place, falling back to startPort
    // when that is blank. With no stage it shows the voyage title.
    AppSectionTitle("Pozycja i bezpieczeństwo", stage?.let { "Etap ${it.sequence} z ${it.startPlace.ifBlank { voyage.startPort }}" } ?: voyage.title)
    // Locale.US keeps a dot as the decimal separator on any device locale. Example: 54.3521,
    // 18.6466 with accuracy 12.4 gives "54.35210, 18.64660 • GPS ±12 m".
    Text(point?.let { "%.5f, %.5f • GPS ±%d m".format(Locale.US, it.latitude, it.longitude, it.accuracyM.toInt()) } ?: "Oczekiwanie na GPS")
    // The button only calls onEmergencyPosition; the text shown after it comes from the caller.
    Button(onEmergencyPosition, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = DangerRed)) {
        Icon(Icons.Outlined.Sos, null)
        Spacer(Modifier.width(8.dp))
        Text("Pozycja alarmowa / 112")
    }
}

// One banner per alert, coloured by severity, with the first line of its description.
@Composable
private fun WeatherAlertsBanner(alerts: List<WeatherAlert>, modifier: Modifier = Modifier, mapAction: (() -> Unit)? = null, forecastAction: (() -> Unit)? = null) = Column(modifier, verticalArrangement = spacedBy(8.dp)) {
    // Shows only the first line of each description; an empty description gives an empty value.
    // The action column holds only the buttons whose lambdas are non-null.
    alerts.forEach { alert ->
        SafetyBanner(alert.title, alert.description.lineSequence().firstOrNull().orEmpty(), severityColor(alert.severity)) {
            Column {
                mapAction?.let { TextButton(it) { Text("Mapa", color = Color.White) } }
                forecastAction?.let { TextButton(it) { Text("Prognoza", color = Color.White) } }
            }
        }
    }
}

// Speed and course of the last fix: large instruments in the single-column layout, small tiles in
// the side panel; detailed adds the position and the time of the fix.
@Composable
private fun LazyItemScope.LiveTelemetry(point: TrackPoint?, detailed: Boolean, largeInstruments: Boolean = true) = Column(verticalArrangement = spacedBy(8.dp)) {
    // The LazyItemScope receiver means this can only be called inside a lazy list item. The
    // compact branch shows SOG and COG tiles plus the course's compass direction.
    if (largeInstruments) SpeedCourseRow(point) else Row(horizontalArrangement = spacedBy(8.dp)) {
        // A null point goes straight to the formatters, which pick what to show without a fix.
        MetricTile("SOG", Formatters.speed(point?.speedMps), Modifier.weight(1f), Icons.Default.Speed)
        MetricTile("COG", Formatters.course(point?.bearingDeg), Modifier.weight(1f), Icons.Default.Explore, GeoUtils.cardinalDirection(point?.bearingDeg))
    }
    // Uses Locale.US for the coordinates, like SosPanel, and the fix's recordedAt time rather than
    // the current time.
    if (detailed) Text(point?.let { "Pozycja %.5f, %.5f • %s".format(Locale.US, it.latitude, it.longitude, Formatters.time(it.recordedAt)) } ?: "Oczekiwanie na GPS", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
}

// Voyage title, status, current stage and totals.
@Composable
private fun VoyageOverviewCard(voyage: Voyage, stage: Stage?) = SectionCard {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = spacedBy(8.dp)) {
        // weight(1f) lets a long title take the spare width and wrap, keeping the status chip at
        // the right edge.
        Text(voyage.title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        VoyageStatusChip(voyage.status)
    }
    // Blank start places show "—" and blank end places "…". Example: stage 2 from "Hel" with no
    // end place gives "Etap 2: Hel → …". With no stage, the voyage's ports are used the same way.
    Text(stage?.let { "Etap ${it.sequence}: ${it.startPlace.ifBlank { "—" }} → ${it.endPlace.ifBlank { "…" }}" } ?: "${voyage.startPort.ifBlank { "—" }} → ${voyage.endPort.ifBlank { "…" }}")
    Row(horizontalArrangement = spacedBy(8.dp)) {
        // The totals come from the voyage, not the stage, so they keep growing across stages.
        MetricTile("Dystans", Formatters.distance(voyage.totalDistanceM), Modifier.weight(1f), Icons.Default.Route)
        MetricTile("Czas w ruchu", Formatters.duration(voyage.movingDurationMs), Modifier.weight(1f), Icons.Default.Schedule)
    }
}

// The single-column layout has no map beside the panel, so it gets a small one that follows the boat.
@Composable
private fun DigitalCockpit(track: List<TrackPoint>, onMap: () -> Unit) = SectionCard {
    // Only the track is passed here, with the map kept on the boat; waypoints, events, photos and
    // safety overlays are left to the full map.
    SailingMap(track, Modifier.fillMaxWidth().height(200.dp), followPosition = true)
    LiveMapButton(onMap)
}

// Anchor alarm state with the one action it allows: arm it, or switch it off.
@Composable
private fun AnchorPanel(anchor: AnchorState, onStart: () -> Unit, onStop: () -> Unit) = SectionCard {
    // While armed, the subtitle shows the radius and the last distance, truncated to whole metres;
    // before a distance is known it reads "czuwanie GPS".
    AppSectionTitle("Alarm kotwiczny", if (anchor.enabled) "Promień ${anchor.radiusM.toInt()} m • ${anchor.lastDistanceM?.let { "${it.toInt()} m od kotwicy" } ?: "czuwanie GPS"}" else "Wyłączony")
    // The warning depends on alarmActive alone, apart from the enabled check that picks the
    // button.
    if (anchor.alarmActive) Text("Łódź poza promieniem kotwicy!", color = DangerRed, fontWeight = FontWeight.Bold)
    // Only one button shows at a time: switching off while enabled, arming otherwise.
    if (anchor.enabled) OutlinedButton(onStop, Modifier.fillMaxWidth()) { Text("Wyłącz alarm kotwiczny") } else Button(onStart, Modifier.fillMaxWidth()) { Text("Uzbrój alarm kotwiczny") }
}

// Voyage controls of the single-column layout: the step the status allows, an event, MOB while
// underway, the anchor alarm (where no anchor panel is shown) and finishing. A locked deck disables them.
@Composable
private fun VoyageActions(voyage: Voyage, stage: Stage?, onAddEvent: () -> Unit, onMob: () -> Unit, onStart: () -> Unit, onMoor: () -> Unit, onFinish: () -> Unit, locked: Boolean = false, onAnchor: (() -> Unit)? = null) = SectionCard {
    // With no stage the subtitle is null, and only the title shows.
    AppSectionTitle("Sterowanie rejsem", stage?.let { "Etap ${it.sequence} od ${Formatters.time(it.startTime)}" })
    when (voyage.status) {
        // The primary button is 56 dp tall and full width in both the PLANNED and MOORED cases.
        VoyageStatus.PLANNED, VoyageStatus.MOORED -> Button(onStart, Modifier.fillMaxWidth().height(56.dp), enabled = !locked) { Text(if (voyage.status == VoyageStatus.PLANNED) "Start" else "Wznów rejs", fontWeight = FontWeight.Bold) }
        VoyageStatus.UNDERWAY -> Button(onMoor, Modifier.fillMaxWidth().height(56.dp), enabled = !locked, colors = ButtonDefaults.buttonColors(containerColor = WarningOrange)) { Text("Postój", fontWeight = FontWeight.Bold) }
        VoyageStatus.FINISHED -> Text("Rejs zakończony. Kokpit działa w trybie podglądu.")
    }
    Row(horizontalArrangement = spacedBy(8.dp)) {
        OutlinedButton(onAddEvent, Modifier.weight(1f), enabled = !locked) { Text("Zdarzenie") }
        // Here a single tap calls onMob directly. In CockpitActions a tap only opens the MOB view,
        // and the alarm needs a long press.
        if (voyage.status == VoyageStatus.UNDERWAY) Button(onMob, Modifier.weight(1f), enabled = !locked, colors = ButtonDefaults.buttonColors(containerColor = DangerRed)) { Text("MOB", fontWeight = FontWeight.Black) }
    }
    // Shown only when a lambda is passed; the side panel's DeckActionsCard passes none, because
    // its AnchorPanel already has the button.
    onAnchor?.let { OutlinedButton(it, Modifier.fillMaxWidth(), enabled = !locked) { Text("Alarm kotwiczny") } }
    // Same rule as in CockpitActions: hidden when finished, otherwise disabled while locked.
    if (voyage.status != VoyageStatus.FINISHED) TextButton(onFinish, Modifier.fillMaxWidth(), enabled = !locked) { Text("Zakończ rejs") }
}

// A plain note: the cockpit has no add-on modules.
@Composable
private fun FuturePluginsBanner() = Text("Kolejne moduły kokpitu mogą pojawić się w przyszłych wersjach aplikacji.", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

// Side-panel deck: map, weather and the deck lock above the voyage controls. The MOB view opens
// from the MOB panel below it.
@Composable
private fun DeckActionsCard(voyage: Voyage, stage: Stage?, deckLocked: Boolean, onToggleLock: () -> Unit, onMap: () -> Unit, onWeather: () -> Unit, onStart: () -> Unit, onMoor: () -> Unit, onFinish: () -> Unit, onAddEvent: () -> Unit, onMob: () -> Unit, onOpenMob: () -> Unit) = Column(verticalArrangement = spacedBy(8.dp)) {
    // The lock toggle sits beside the map and weather shortcuts, because the side panel has no
    // header bar.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = spacedBy(8.dp)) {
        OutlinedButton(onMap, Modifier.weight(1f)) { Text("Mapa") }
        OutlinedButton(onWeather, Modifier.weight(1f)) { Text("Pogoda") }
        // The icon and its description both follow deckLocked, so the icon shows the current state
        // and the description names the action a tap performs.
        IconButton(onToggleLock) { Icon(if (deckLocked) Icons.Outlined.Lock else Icons.Outlined.LockOpen, if (deckLocked) "Odblokuj pokład" else "Zablokuj pokład") }
    }
    // deckLocked lands in the locked parameter by position, and onAnchor stays null, so no anchor
    // button shows here.
    VoyageActions(voyage, stage, onAddEvent, onMob, onStart, onMoor, onFinish, deckLocked)
}

/**
 * Below 1000 m the metres are truncated: 999.9 gives "999 m". From 1000 m it shows kilometres with
 * two decimals and a dot: 1000 gives "1.00 km", 1534 gives "1.53 km".
 */
private fun formatDistanceMeters(meters: Double): String = if (meters < 1000.0) "${meters.toInt()} m" else "%.2f km".format(Locale.US, meters / 1000)

@Composable
private fun LiveMapButton(onMap: () -> Unit) = Button(onMap, Modifier.fillMaxWidth()) {
    Icon(Icons.Default.Map, null)
    Spacer(Modifier.width(8.dp))
    Text("Mapa na żywo")
}

/**
 * Returns the refresh icon button as a composable lambda, so it can fill the action slot of
 * AppSectionTitle.
 */
private fun refreshAction(onRefresh: () -> Unit): @Composable () -> Unit = { IconButton(onRefresh) { Icon(Icons.Default.Refresh, contentDescription = "Odśwież") } }
