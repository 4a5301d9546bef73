/*
 * Renders a weather summary inside a Compose column from a nullable snapshot. Before any snapshot
 * exists, it shows only a full-width button that calls the refresh callback. Otherwise it lays out
 * a wind row of two instrument tiles, a coordinates line, and two rows of three metric tiles that
 * share width equally through weight. Missing values show as an em dash, and numbers are formatted
 * with Locale.US so decimals always use a dot.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.AlertSeverity
import pl.dorrivo.mojrejs.model.SafetySettings
import pl.dorrivo.mojrejs.model.WeatherSnapshot
import pl.dorrivo.mojrejs.ui.components.InstrumentTile
import pl.dorrivo.mojrejs.ui.components.MetricTile
import pl.dorrivo.mojrejs.ui.components.severityColor

internal class WeatherHeroContent(
    private val weather: WeatherSnapshot?,
    private val onRefresh: () -> Unit,
    private val safety: SafetySettings,
) {
    @Composable
    fun ColumnScope.Content() {
        if (weather == null) {
            Button(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
                Text("Pobierz pogodę i zapisz offline")
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Speed is rounded to whole knots, so 12.6 shows as 13; the detail line pairs the
                // cardinal direction with the formatted course.
                InstrumentTile("Wiatr", weather.windSpeedKn?.let { "%.0f".format(Locale.US, it) } ?: "—", "KT", Modifier.weight(1f), detail = "${GeoUtils.cardinalDirection(weather.windDirectionDeg)} • ${Formatters.course(weather.windDirectionDeg)}")
                // A missing gust counts as 0.0, and the comparison is inclusive: 25.0 kn against a
                // 25 kn threshold turns the tile orange.
                InstrumentTile("Porywy", weather.windGustKn?.let { "%.0f".format(Locale.US, it) } ?: "—", "KT", Modifier.weight(1f), color = if ((weather.windGustKn ?: 0.0) >= safety.gustKn) severityColor(AlertSeverity.ORANGE) else MaterialTheme.colorScheme.primary)
            }
            // Five decimal places keep the position readable to roughly a metre.
            Text("Współrzędne: %.5f, %.5f".format(Locale.US, weather.latitude, weather.longitude), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(vertical = 4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                MetricTile("Temperatura", Formatters.temperature(weather.temperatureC), Modifier.weight(1f), Icons.Default.Thermostat)
                MetricTile("Ciśnienie", Formatters.pressure(weather.pressureHpa), Modifier.weight(1f), Icons.Default.Speed)
                // At 1000 m and above, the value switches to kilometres with one decimal, so 12500
                // becomes 12.5 km. Below that, metres are truncated, so 850.7 becomes 850 m.
                MetricTile("Widzialność", weather.visibilityM?.let { if (it >= 1000) "%.1f km".format(Locale.US, it / 1000) else "${it.toInt()} m" } ?: "—", Modifier.weight(1f), Icons.Default.Visibility)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Precipitation keeps one decimal place, so 0.04 shows as 0.0 mm rather than the
                // dash.
                MetricTile("Opad", weather.precipitationMm?.let { "%.1f mm".format(Locale.US, it) } ?: "—", Modifier.weight(1f), Icons.Default.WaterDrop)
                MetricTile("Wschód", Formatters.time(weather.sunriseAt), Modifier.weight(1f), Icons.Default.WbTwilight)
                MetricTile("Zachód", Formatters.time(weather.sunsetAt), Modifier.weight(1f), Icons.Default.NightsStay)
            }
        }
    }
}
