package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Opacity
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.ForecastHour
import pl.dorrivo.mojrejs.model.WeatherSnapshot
import pl.dorrivo.mojrejs.ui.components.AppSectionTitle
import pl.dorrivo.mojrejs.ui.components.MetricTile
import pl.dorrivo.mojrejs.ui.components.SectionCard

// Weather card on the cockpit screen: current readings and a short forecast preview.
@Composable
private fun WeatherCockpitCard(
    weather: WeatherSnapshot?,
    forecast: List<ForecastHour>,
    onWeather: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) = SectionCard(modifier) {
    AppSectionTitle("Pogoda", if (weather == null) "Brak aktualnych danych" else "Aktualizacja ${Formatters.time(weather.capturedAt)} • ${weather.source}") {
        IconButton(onRefresh) { Icon(Icons.Default.Refresh, contentDescription = "Odśwież") }
    }
    // Without a snapshot the card offers only a full-width refresh button and no link to the
    // details screen.
    if (weather == null) Button(onRefresh, Modifier.fillMaxWidth()) { Text("Odśwież pogodę") } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MetricTile("Wiatr", Formatters.wind(weather.windSpeedKn), Modifier.weight(1f), Icons.Default.Air, "${GeoUtils.cardinalDirection(weather.windDirectionDeg)} • porywy ${Formatters.wind(weather.windGustKn)}")
            MetricTile("Temperatura", Formatters.temperature(weather.temperatureC), Modifier.weight(1f), Icons.Default.Thermostat, Formatters.weatherDescription(weather.weatherCode))
        }
        // Skips the first forecast entry and previews at most the next three, showing each one's
        // time and gusts; with one entry or none, the preview line is left out.
        val next = forecast.drop(1).take(3)
        if (next.isNotEmpty()) Text(next.joinToString("   ") { "${Formatters.time(it.forecastTime)} ${Formatters.wind(it.windGustKn)}" }, style = MaterialTheme.typography.bodySmall)
        TextButton(onWeather, Modifier.align(Alignment.End)) { Text("Szczegóły i prognoza") }
    }
}

/**
 * Expanded weather view; with no snapshot, a hint to enable location replaces every tile and the
 * forecast grid.
 */
@Composable
private fun WeatherFullCard(weather: WeatherSnapshot?, forecast: List<ForecastHour>, onRefresh: () -> Unit) = SectionCard {
    AppSectionTitle("Pogoda i prognoza", "Open-Meteo dla położenia użytkownika", action = refreshAction(onRefresh))
    if (weather == null) Text("Brak danych pogodowych. Włącz lokalizację i odśwież prognozę.") else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MetricTile("Wiatr", "${Formatters.wind(weather.windSpeedKn)} ${GeoUtils.cardinalDirection(weather.windDirectionDeg)}", Modifier.weight(1f), Icons.Default.Air, "Porywy ${Formatters.wind(weather.windGustKn)}")
            MetricTile("Temperatura", Formatters.temperature(weather.temperatureC), Modifier.weight(1f), Icons.Default.Thermostat, Formatters.weatherDescription(weather.weatherCode))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MetricTile("Opad", Formatters.precipitation(weather.precipitationMm), Modifier.weight(1f), Icons.Default.Opacity, "")
            // toInt drops the fraction rather than rounding, so 1013.8 shows as 1013 hPa.
            MetricTile("Ciśnienie", "${weather.pressureHpa.toInt()} hPa", Modifier.weight(1f), Icons.Default.Speed, "")
        }
        // An empty warnings string falls back to the notice that marine data is unavailable.
        Text(weather.marineWarnings.ifEmpty { "Marine Open-Meteo niedostępny lub brak danych morskich." }, style = MaterialTheme.typography.bodySmall)
        // Caps the grid at twelve entries, so it never has more than four rows of three.
        val range = forecast.take(12)
        if (range.isNotEmpty()) {
            Text("Prognoza powrotu", fontWeight = FontWeight.SemiBold)
            range.chunked(3).forEach { chunk ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    chunk.forEach { f ->
                        MetricTile(Formatters.time(f.forecastTime), Formatters.wind(f.windGustKn), Modifier.weight(1f), Icons.Default.Air, Formatters.temperature(f.temperatureC))
                    }
                    // Pads a short last row with empty weighted spacers so its tiles keep the same
                    // width as in full rows: ten hours give three full rows and a last row of one
                    // tile plus two spacers.
                    repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
