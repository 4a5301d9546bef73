/*
 * Renders one weather alert as a safety banner coloured by its severity, whose trailing button
 * hands control back to the caller through onWeather.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.model.WeatherAlert
import pl.dorrivo.mojrejs.ui.components.SafetyBanner
import pl.dorrivo.mojrejs.ui.components.severityColor

@Composable
internal fun LazyItemScope.TopAlertItem(topAlert: WeatherAlert, onWeather: () -> Unit) {
    // Only the description's first line goes into the banner; an empty description yields an empty
    // value rather than failing.
    SafetyBanner(
        title = topAlert.title,
        value = topAlert.description.lineSequence().firstOrNull().orEmpty(),
        color = severityColor(topAlert.severity),
        modifier = Modifier.padding(horizontal = 16.dp),
    ) {
        WeatherAlertContent(onWeather)
    }
}

// The banner's trailing action: opens the weather screen.
@Composable
private fun WeatherAlertContent(onWeather: () -> Unit) = TextButton(onWeather) { Text("Pogoda", color = Color.White) }
