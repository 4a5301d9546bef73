/*
 * Fetches the Open-Meteo forecast for one coordinate and converts it into a current
 * WeatherSnapshot plus up to 12 ForecastHour entries. fetch builds a URL that asks for knots,
 * millimetres and UTC times, then reads the "current", "daily" and "hourly" objects. The private
 * extension helpers turn absent, JSON-null, out-of-range or non-finite values into null instead of
 * 0 or NaN. parseUtc reads the offset-free timestamps as UTC, which holds only because the request
 * sets timezone=UTC.
 */
package pl.dorrivo.mojrejs.weather

import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import pl.dorrivo.mojrejs.model.ForecastHour
import pl.dorrivo.mojrejs.model.WeatherSnapshot
import pl.dorrivo.mojrejs.network.HttpJsonClient

class OpenMeteoClient(private val http: HttpJsonClient) {
    data class Result(
        val current: WeatherSnapshot,
        val forecast: List<ForecastHour>
    )

    suspend fun fetch(latitude: Double, longitude: Double): Result {
        val currentVars = "temperature_2m,precipitation,weather_code,surface_pressure,wind_speed_10m,wind_direction_10m,wind_gusts_10m"
        val hourlyVars = "temperature_2m,precipitation,precipitation_probability,weather_code,visibility,surface_pressure,wind_speed_10m,wind_direction_10m,wind_gusts_10m"
        val daily = "sunrise,sunset"
        val url = buildString {
            append("https://api.open-meteo.com/v1/forecast")
            append("?latitude=").append(latitude)
            append("&longitude=").append(longitude)
            // The variable lists are URL-encoded, so their commas go out as %2C.
            append("&current=").append(enc(currentVars))
            append("&hourly=").append(enc(hourlyVars))
            append("&daily=").append(enc(daily))
            // timezone=UTC makes the offset-free times match parseUtc. wind_speed_unit=kn matches
            // the *Kn fields.
            append("&forecast_hours=12&forecast_days=2&timezone=UTC&wind_speed_unit=kn&precipitation_unit=mm")
        }
        val json = JSONObject(http.get(url))
        /**
         * getJSONObject throws a JSONException when "current" is absent, so a response without it
         * fails the whole fetch.
         */
        val current = json.getJSONObject("current")
        /**
         * If the snapshot time cannot be parsed, the capture time falls back to the device clock.
         */
        val now = parseUtc(current.optString("time")) ?: System.currentTimeMillis()
        val dailyJson = json.optJSONObject("daily")
        /**
         * Only the first day's entry (index 0) is used for sunrise and sunset; a missing array or
         * bad value leaves it null.
         */
        val sunrise = dailyJson?.optJSONArray("sunrise")?.let { parseUtc(it.optString(0)) }
        val sunset = dailyJson?.optJSONArray("sunset")?.let { parseUtc(it.optString(0)) }
        val currentWeather = WeatherSnapshot(
            capturedAt = now,
            source = "Open-Meteo",
            latitude = latitude,
            longitude = longitude,
            temperatureC = current.optDoubleOrNull("temperature_2m"),
            windSpeedKn = current.optDoubleOrNull("wind_speed_10m"),
            windGustKn = current.optDoubleOrNull("wind_gusts_10m"),
            windDirectionDeg = current.optDoubleOrNull("wind_direction_10m"),
            pressureHpa = current.optDoubleOrNull("surface_pressure"),
            precipitationMm = current.optDoubleOrNull("precipitation"),
            weatherCode = current.optIntOrNull("weather_code"),
            sunriseAt = sunrise,
            sunsetAt = sunset
        )
        val hourly = json.getJSONObject("hourly")
        val times = hourly.optJSONArray("time") ?: JSONArray()
        /**
         * The count is capped at 12 even if the response carries more hours, matching
         * forecast_hours=12.
         */
        val count = minOf(times.length(), 12)
        val forecast = (0 until count).mapNotNull { i ->
            val epoch = parseUtc(times.optString(i)) ?: return@mapNotNull null
            ForecastHour(
                forecastTime = epoch,
                temperatureC = hourly.arrayDouble("temperature_2m", i),
                windSpeedKn = hourly.arrayDouble("wind_speed_10m", i),
                windGustKn = hourly.arrayDouble("wind_gusts_10m", i),
                windDirectionDeg = hourly.arrayDouble("wind_direction_10m", i),
                pressureHpa = hourly.arrayDouble("surface_pressure", i),
                precipitationMm = hourly.arrayDouble("precipitation", i),
                precipitationProbability = hourly.arrayInt("precipitation_probability", i),
                visibilityM = hourly.arrayDouble("visibility", i),
                weatherCode = hourly.arrayInt("weather_code", i)
            )
        }
        return Result(currentWeather, forecast)
    }

    private fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Treats an offset-free ISO local date-time as UTC; blank or malformed input gives null.
     */
    private fun parseUtc(value: String): Long? = runCatching {
        LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli()
    }.getOrNull()

    /**
     * The has/isNull guard is needed because optDouble returns NaN for a missing key; NaN or
     * infinite results also become null.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? = if (has(key) && !isNull(key)) {
        optDouble(key).takeIf { it.isFinite() }
    } else null

    /**
     * Without the guard, optInt would report a missing key as 0, which would look like a real
     * weather code.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

    /**
     * Returns null when the key has no array, the index is past its end, or the slot is JSON null
     * or non-finite.
     */
    private fun JSONObject.arrayDouble(key: String, index: Int): Double? = optJSONArray(key)?.let {
        if (index < it.length() && !it.isNull(index)) it.optDouble(index).takeIf { v -> v.isFinite() } else null
    }

    /**
     * Uses the same bounds and null checks as arrayDouble, so a missing probability or code never
     * shows up as 0.
     */
    private fun JSONObject.arrayInt(key: String, index: Int): Int? = optJSONArray(key)?.let {
        if (index < it.length() && !it.isNull(index)) it.optInt(index) else null
    }
}
