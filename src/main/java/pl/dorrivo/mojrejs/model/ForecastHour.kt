/*
 * Holds one forecast hour: a required time plus measurements in the units their names carry, each
 * nullable and defaulting to null.
 */
package pl.dorrivo.mojrejs.model

data class ForecastHour(
    val forecastTime: Long,
    val temperatureC: Double? = null,
    val windSpeedKn: Double? = null,
    val windGustKn: Double? = null,
    val windDirectionDeg: Double? = null,
    val pressureHpa: Double? = null,
    val precipitationMm: Double? = null,
    val precipitationProbability: Int? = null,
    val visibilityM: Double? = null,
    val weatherCode: Int? = null
)
