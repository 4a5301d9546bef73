/*
 * Builds a Compose weather screen: a top bar showing the locality name and refresh and settings
 * buttons, then one scrolling list. The list holds a hero card, the active alerts and a forecast
 * section made of a wind chart and up to ten hourly cards. WeatherScreen gets all data and
 * callbacks as parameters and keeps only remembered values: the geocoded name and the list
 * builder. Each hourly card is coloured by comparing that hour with the SafetySettings thresholds,
 * and the footer text says so to the user.
 */
package pl.dorrivo.mojrejs.ui.screens

import android.location.Geocoder
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.AlertSeverity
import pl.dorrivo.mojrejs.model.ForecastHour
import pl.dorrivo.mojrejs.model.SafetySettings
import pl.dorrivo.mojrejs.model.WeatherAlert
import pl.dorrivo.mojrejs.model.WeatherSnapshot
import pl.dorrivo.mojrejs.ui.components.AlertSeverityChip
import pl.dorrivo.mojrejs.ui.components.AppSectionTitle
import pl.dorrivo.mojrejs.ui.components.DualLineChart
import pl.dorrivo.mojrejs.ui.components.SectionCard
import pl.dorrivo.mojrejs.ui.components.severityColor
import pl.dorrivo.mojrejs.ui.weatherIcon

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeatherScreen(
    weather: WeatherSnapshot?,
    forecast: List<ForecastHour>,
    alerts: List<WeatherAlert>,
    safety: SafetySettings,
    onRefresh: () -> Unit,
    onSettings: () -> Unit,
) {
    val context = LocalContext.current
    // Reverse-geocode the snapshot position; any failure leaves the name null.
    val localityName = remember(weather) {
        weather?.let { value ->
            runCatching {
                Geocoder(context, Locale("pl", "PL"))
                    .getFromLocation(value.latitude, value.longitude, 1)
                    ?.firstOrNull()
                    ?.locality
            }.getOrNull()
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { LocalityTitle(localityName) }, actions = { TopBarActions(onSettings, onRefresh) }) },
    ) { padding ->
        val content: LazyListScope.() -> Unit = remember(weather, safety, onRefresh, alerts, forecast) { {
            // The hero card is always the first item, even when weather is null, so
            // WeatherHeroContent must accept a null snapshot.
            item { SectionCard { with(WeatherHeroContent(weather, onRefresh, safety)) { Content() } } }
            item { AlertsHeader(alerts) }
            if (alerts.isEmpty()) {
                item { NoAlertsMessage() }
            } else {
                // Alert ids serve as lazy-list keys, and LazyColumn throws if two items share a
                // key, so ids must be unique within the list.
                items(alerts.size, key = { alerts[it].id }) { index -> WeatherAlertCard(alerts[index]) }
            }
            // When the forecast is empty the whole section is left out, which also keeps
            // ForecastHeader from calling first() and last() on an empty list.
            if (forecast.isNotEmpty()) {
                item { ForecastHeader(forecast) }
                item { ForecastSubheader(forecast) }
                item { ForecastTableHeader() }
                // The cards show at most the first ten entries in list order. With four entries
                // all four are shown, but the chart above still plots the whole list.
                val nextHours = forecast.asSequence().take(10).toList()
                // forecastTime is the item key, so two entries with the same time would break the
                // list just as duplicate alert ids would.
                items(nextHours.size, key = { nextHours[it].forecastTime }) { index ->
                    ForecastHourCard(nextHours[index], safety)
                }
            }
            // The footer is added in every case, even with no forecast.
            item { ForecastFooter() }
        } }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 112.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
            content = content,
        )
    }
}

@Composable
private fun LegendItem(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            modifier = Modifier
                .size(width = 12.dp, height = 3.dp)
                .background(color, RoundedCornerShape(2.dp)),
        )
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun WeatherAlertCard(alert: WeatherAlert) {
    val color = severityColor(alert.severity)

    Card(
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.12f)),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.WarningAmber, null, tint = color, modifier = Modifier.size(28.dp))
                Spacer(Modifier.width(10.dp))
                Text(alert.title, color = color, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                AlertSeverityChip(alert.severity)
            }
            Text(alert.description)
            // Shows the source followed by the validity range, each end passed through
            // Formatters.dateTime.
            Text("${alert.source} • ważne ${Formatters.dateTime(alert.validFrom)} – ${Formatters.dateTime(alert.validTo)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun ForecastHourCard(hour: ForecastHour, safety: SafetySettings) {
    // The first matching branch wins, so a gust at or above gustKn gives ORANGE even when other
    // limits are also crossed. Missing wind or rain values count as 0.0. A missing visibility
    // counts as Double.MAX_VALUE, so it never counts as poor. For example, visibility 800 m
    // becomes 0.8 km, which with poorVisibilityKm = 1.0 gives YELLOW if no earlier branch matched.
    val danger = when {
        (hour.windGustKn ?: 0.0) >= safety.gustKn -> AlertSeverity.ORANGE
        (hour.windSpeedKn ?: 0.0) >= safety.strongWindKn -> AlertSeverity.YELLOW
        (hour.precipitationMm ?: 0.0) >= safety.heavyRainMmH -> AlertSeverity.YELLOW
        ((hour.visibilityM ?: Double.MAX_VALUE) / 1000.0) <= safety.poorVisibilityKm -> AlertSeverity.YELLOW
        else -> AlertSeverity.INFO
    }

    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = severityColor(danger).copy(alpha = if (danger == AlertSeverity.INFO) 0.05f else 0.11f)),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
            Text(Formatters.time(hour.forecastTime), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Icon(weatherIcon(hour.weatherCode), null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text("${Formatters.wind(hour.windSpeedKn)} ${GeoUtils.cardinalDirection(hour.windDirectionDeg)} • porywy ${Formatters.wind(hour.windGustKn)}", fontWeight = FontWeight.SemiBold)
                // Locale.US keeps a dot as the decimal separator whatever the device locale, so
                // 2.35 mm shows as "2.4 mm" or "2.3 mm" by Java's rounding. A missing probability
                // shows as 0%.
                Text("${Formatters.temperature(hour.temperatureC)} • opad ${hour.precipitationMm?.let { "%.1f mm".format(Locale.US, it) } ?: "—"} • ${hour.precipitationProbability ?: 0}%", style = MaterialTheme.typography.bodySmall)
            }
            // A chip appears only on hours that crossed a limit, so plain INFO hours show none.
            if (danger != AlertSeverity.INFO) AlertSeverityChip(danger)
        }
    }
}

@Composable
private fun LocalityTitle(name: String?) = Column {
    Text("Pogoda")
    if (name != null) Text(name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun TopBarActions(onSettings: () -> Unit, onRefresh: () -> Unit) {
    IconButton(onRefresh) { Icon(Icons.Default.Refresh, contentDescription = "Odśwież") }
    IconButton(onSettings) { Icon(Icons.Default.Settings, contentDescription = "Ustawienia") }
}

@Composable
private fun AlertsHeader(alerts: List<WeatherAlert>) = AppSectionTitle("Ostrzeżenia", if (alerts.isEmpty()) null else "Aktywne: ${alerts.size}")

@Composable
private fun NoAlertsMessage() = Text("Brak aktywnych ostrzeżeń dla tego obszaru.", color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun ForecastHeader(forecast: List<ForecastHour>) = AppSectionTitle("Prognoza", "${Formatters.dateTime(forecast.first().forecastTime)} – ${Formatters.dateTime(forecast.last().forecastTime)}")

// Wind and gusts over the whole forecast, in knots.
@Composable
private fun ForecastSubheader(forecast: List<ForecastHour>) = SectionCard {
    // Every forecast hour is charted. A missing speed or gust stays null in its series rather than
    // becoming zero.
    DualLineChart(forecast.map { it.windSpeedKn?.toFloat() }, forecast.map { it.windGustKn?.toFloat() })
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        LegendItem("Wiatr [kt]", MaterialTheme.colorScheme.primary)
        LegendItem("Porywy [kt]", MaterialTheme.colorScheme.tertiary)
    }
}

@Composable
private fun ForecastTableHeader() = Text("Najbliższe godziny", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
private fun ForecastFooter() = Text("Prognoza: Open-Meteo. Ostrzeżenia: IMGW. Kolory godzin według progów z ustawień bezpieczeństwa.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
