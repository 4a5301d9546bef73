/*
 * Shows the latest track point's speed over ground in knots and course over ground in degrees as
 * two equal-width instrument tiles, each falling back to a dash before any point exists.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.ui.components.InstrumentTile
import pl.dorrivo.mojrejs.ui.theme.SuccessGreen

@Composable
internal fun LazyItemScope.SpeedCourseRow(last: TrackPoint?) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and one
        // decimal turns a converted 5.26 knots into 5.3.
        InstrumentTile(
            label = "Prędkość SOG",
            value = last?.let { String.format(Locale.US, "%.1f", GeoUtils.mpsToKnots(it.speedMps)) } ?: "—",
            unit = "KT",
            modifier = Modifier.weight(1f),
            color = SuccessGreen,
        )
        // %03.0f rounds to whole degrees and zero-pads to three digits, so 7.4 becomes 007 and
        // 45.6 becomes 046.
        InstrumentTile(
            label = "Kurs COG",
            value = last?.let { String.format(Locale.US, "%03.0f", it.bearingDeg) } ?: "—",
            unit = "°",
            modifier = Modifier.weight(1f),
            detail = GeoUtils.cardinalDirection(last?.bearingDeg),
        )
    }
}
