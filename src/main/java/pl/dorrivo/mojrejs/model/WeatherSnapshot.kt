package pl.dorrivo.mojrejs.model

/**
 * One weather reading at a position; any missing reading stays null. The order of the fields is
 * the order SailingDatabase reads them in.
 */
data class WeatherSnapshot(
    val capturedAt: Long,
    val source: String,
    val latitude: Double,
    val longitude: Double,
    val temperatureC: Double? = null,
    val windSpeedKn: Double? = null,
    val windGustKn: Double? = null,
    val windDirectionDeg: Double? = null,
    val pressureHpa: Double? = null,
    val precipitationMm: Double? = null,
    val precipitationProbability: Int? = null,
    val visibilityM: Double? = null,
    val weatherCode: Int? = null,
    val sunriseAt: Long? = null,
    val sunsetAt: Long? = null,
)
