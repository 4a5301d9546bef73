/*
 * Turns forecast hours into local weather alerts by checking each hour's wind, gusts, rain,
 * visibility and weather code against the user's safety thresholds. It also runs one pressure-drop
 * check across the window. evaluate builds every alert through local and grades the
 * threshold-based ones with severity. It then drops repeated ids and orders the result by severity
 * ordinal, then by start time.
 */
package pl.dorrivo.mojrejs.weather

import java.util.Locale
import pl.dorrivo.mojrejs.model.AlertSeverity
import pl.dorrivo.mojrejs.model.AlertSource
import pl.dorrivo.mojrejs.model.ForecastHour
import pl.dorrivo.mojrejs.model.SafetySettings
import pl.dorrivo.mojrejs.model.WeatherAlert

object WeatherAlertEngine {
    fun evaluate(
        forecast: List<ForecastHour>,
        settings: SafetySettings,
        now: Long = System.currentTimeMillis(),
    ): List<WeatherAlert> {
        // Hours from 30 minutes before now onward are kept, so the partly elapsed current hour
        // still counts. The first 10 are taken in input order, since nothing here sorts them.
        val near = forecast.asSequence().filter { it.forecastTime >= now - 30 * 60_000L }.take(10).toList()
        if (near.isEmpty()) return emptyList()
        val alerts = mutableListOf<WeatherAlert>()
        near.forEach { h ->
            h.windSpeedKn?.takeIf { it >= settings.strongWindKn }?.let {
                // With strongWindKn 20 and a difference of 8, a 22 KT wind is YELLOW, 24 KT
                // reaches the halfway mark and is ORANGE, and 28 KT is RED.
                alerts += local(h, "wind", severity(it, settings.strongWindKn, 8.0), "Silny wiatr", "Prognozowany wiatr ${fmt(it)} KT.")
            }
            h.windGustKn?.takeIf { it >= settings.gustKn }?.let {
                alerts += local(h, "gust", severity(it, settings.gustKn, 10.0), "Silne porywy", "Prognozowane porywy do ${fmt(it)} KT.")
            }
            h.precipitationMm?.takeIf { it >= settings.heavyRainMmH }?.let {
                alerts += local(h, "rain", severity(it, settings.heavyRainMmH, 8.0), "Intensywny opad", "Prognozowany opad ${"%.1f".format(Locale.US, it)} mm/h.")
            }
            // visibilityM is in metres and the threshold in kilometres, so 800 m against a 1.0 km
            // limit triggers an alert, always at ORANGE.
            h.visibilityM?.takeIf { it / 1000.0 <= settings.poorVisibilityKm }?.let {
                alerts += local(h, "visibility", AlertSeverity.ORANGE, "Ograniczona widzialność", "Prognozowana widzialność około ${"%.1f".format(Locale.US, it / 1000.0)} km.")
            }
            if (h.weatherCode in setOf(95, 96, 99)) {
                alerts += local(h, "storm", AlertSeverity.RED, "Ryzyko burzy", "Prognoza wskazuje burzę w tej godzinie.")
            }
        }
        // Proste okno tendencji ciśnienia: porównanie pierwszej i ~3 godziny dalej.
        if (near.size >= 4) {
            val initial = near.first().pressureHpa
            val later = near[3].pressureHpa
            if (initial != null && later != null && initial - later >= settings.pressureDropHpa3h) {
                // The pressure alert takes the later hour's time for its id and validFrom.
                val h = near[3]
                alerts += local(h, "pressure", AlertSeverity.YELLOW, "Szybki spadek ciśnienia", "Spadek o ${"%.1f".format(Locale.US, initial - later)} hPa w ciągu około 3 godzin.")
            }
        }
        // Ids repeat only when two hours share a forecastTime, and distinctBy keeps the first. A
        // higher severity ordinal sorts first.
        return alerts.distinctBy { it.id }.sortedWith(compareByDescending<WeatherAlert> { it.severity.ordinal }.thenBy { it.validFrom })
    }

    /**
     * The id depends only on phenomenon and hour, so the same forecast always yields the same ids.
     * issuedAt reads the wall clock, not evaluate's now.
     */
    private fun local(h: ForecastHour, type: String, severity: AlertSeverity, title: String, description: String) = WeatherAlert(
        id = "forecast-$type-${h.forecastTime}",
        source = AlertSource.FORECAST,
        severity = severity,
        title = title,
        description = description,
        issuedAt = System.currentTimeMillis(),
        validFrom = h.forecastTime,
        validTo = h.forecastTime + 3_600_000L,
        phenomenon = type,
    )

    /**
     * Callers pass only values already at or above caution, so the minimum grade is YELLOW.
     */
    private fun severity(value: Double, caution: Double, highDifference: Double): AlertSeverity = when {
        value >= caution + highDifference -> AlertSeverity.RED
        value >= caution + highDifference / 2 -> AlertSeverity.ORANGE
        else -> AlertSeverity.YELLOW
    }

    private fun fmt(value: Double) = "%.0f".format(Locale.US, value)
}
