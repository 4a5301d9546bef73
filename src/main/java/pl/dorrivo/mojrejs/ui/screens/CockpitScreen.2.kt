package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.ForecastHour
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.model.Stage
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.WeatherAlert
import pl.dorrivo.mojrejs.model.WeatherSnapshot

/**
 * Stateless panel: every action is a caller-supplied callback, and the same deckLocked flag
 * reaches both the header and the voyage actions.
 */
@Composable
private fun CockpitPanel(
    voyage: Voyage?,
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
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 50.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { NavigationHeader(voyage, last, deckLocked, onToggleLock, onEmergencyPosition) }
        // Adds a row only when there is a top alert, so every later item shifts down by one when
        // it appears.
        topAlert?.let { item { WeatherAlertStrip(it, onWeather) } }
        // These strips are always emitted, even when their data is null.
        item { PositionStrip(last) }
        item { StageStrip(stage, voyage) }
        item { WeatherStrip(weather, forecast, onWeather, onRefreshWeather) }
        // Safety strip is shown only while anchor watch or MOB navigation is running
        if (anchor.enabled || mob.active) {
            item {
                SafetyStateStrip(
                    anchor = anchor,
                    mob = mob,
                    onOpenAnchor = onOpenMob,
                    onDisableAnchor = onAnchor,
                    onMobRecovered = onMobRecovered,
                    onMobCancel = onMobCancel,
                )
            }
        }
        item {
            // Arguments are positional and all callbacks share the type () -> Unit, so a
            // reordering here would still compile with wrong buttons wired.
            VoyageActions(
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
