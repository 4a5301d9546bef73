/*
 * Refreshes weather for a position. It fetches a forecast snapshot, derives forecast alerts from
 * it and stores both, then optionally fetches and stores official warnings. It returns all alerts,
 * with each replaced by its stored copy where one exists.
 */
package pl.dorrivo.mojrejs.weather

import pl.dorrivo.mojrejs.data.repository.SailingRepository
import pl.dorrivo.mojrejs.data.repository.SettingsRepository
import pl.dorrivo.mojrejs.model.WeatherAlert

class WeatherRepository(
    private val sailingRepository: SailingRepository,
    private val settingsRepository: SettingsRepository,
    private val openMeteoClient: OpenMeteoClient,
    private val imgwWarningsClient: ImgwWarningsClient,
) {
    suspend fun refresh(latitude: Double, longitude: Double): List<WeatherAlert> {
        val settings = settingsRepository.state.value.safety
        // A failure here is not caught, so refresh ends before anything is saved.
        val snapshot = openMeteoClient.fetch(latitude, longitude)
        val forecastAlerts = WeatherAlertEngine.evaluate(snapshot.forecast, settings)
        sailingRepository.saveWeather(snapshot.current, snapshot.forecast, forecastAlerts)
        val official = if (settings.officialImgwAlerts) {
            // If the fetch fails, the result is an empty list and saveOfficialAlerts is skipped,
            // so earlier official alerts stay stored. Turning the setting off clears them instead.
            runCatching { imgwWarningsClient.fetchMazuryWarnings().also { sailingRepository.saveOfficialAlerts(it) } }
                .getOrDefault(emptyList())
        } else {
            sailingRepository.saveOfficialAlerts(emptyList())
            emptyList()
        }
        // The stable sort keeps official alerts ahead of equal forecast ones. Nothing is
        // deduplicated across sources. Each alert is returned as stored, with its announced flag.
        val stored = sailingRepository.state.value.alerts.associateBy { it.id }
        return (official + forecastAlerts).map { stored[it.id] ?: it }.sortedWith(compareByDescending<WeatherAlert> { it.severity.ordinal }.thenBy { it.validFrom })
    }
}
