/*
 * Turns epoch milliseconds and numeric readings into display strings with fixed patterns. Dates
 * use the device's current time zone, and numbers use Locale.US so the decimal separator is a dot.
 * Null inputs become a dash.
 */
package pl.dorrivo.mojrejs.domain

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Formatters {
    /**
     * This is a getter, so each call reads the current system default zone rather than one
     * captured when the object was created.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()
    private val date = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale("pl", "PL"))
    private val dateTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale("pl", "PL"))
    private val time = DateTimeFormatter.ofPattern("HH:mm", Locale("pl", "PL"))

    fun date(epoch: Long?): String =
        epoch?.let { date.format(Instant.ofEpochMilli(it).atZone(zone)) } ?: "—"

    fun dateTime(epoch: Long?): String =
        epoch?.let { dateTime.format(Instant.ofEpochMilli(it).atZone(zone)) } ?: "—"

    fun time(epoch: Long?): String =
        epoch?.let { time.format(Instant.ofEpochMilli(it).atZone(zone)) } ?: "—"

    /**
     * The value goes through GeoUtils before it is formatted to one decimal place.
     */
    fun distance(meters: Double): String = "%.1f NM".format(Locale.US, GeoUtils.metersToNauticalMiles(meters))

    fun speed(mps: Double?): String = mps?.let { "%.1f KT".format(Locale.US, GeoUtils.mpsToKnots(it)) } ?: "—"

    fun wind(knots: Double?): String = knots?.let { "%.0f KT".format(Locale.US, it) } ?: "—"

    /**
     * The value is zero-padded to three digits, so a normalized 5.4 prints as 005°.
     */
    fun course(deg: Double?): String = deg?.let { "%03.0f°".format(Locale.US, GeoUtils.normalizeBearing(it)) } ?: "—"

    fun temperature(c: Double?): String = c?.let { "%.0f°C".format(Locale.US, it) } ?: "—"

    fun precipitation(mm: Double?): String = mm?.let { "%.1f mm".format(Locale.US, it) } ?: "—"

    fun eventTime(epoch: Long): String = dateTime(epoch)

    fun pressure(hpa: Double?): String = hpa?.let { "%.0f hPa".format(Locale.US, it) } ?: "—"

    /**
     * Only whole minutes count, and any remainder is dropped; negative input gives 0 min. Example:
     * 90,061,000 ms is 1501 minutes, which gives 1 d 1 h 1 min.
     */
    fun duration(ms: Long): String {
        val totalMinutes = (ms / 60_000L).coerceAtLeast(0)
        val days = totalMinutes / (24 * 60)
        val hours = (totalMinutes % (24 * 60)) / 60
        val minutes = totalMinutes % 60
        return when {
            days > 0 -> "$days d $hours h $minutes min"
            hours > 0 -> "$hours h $minutes min"
            else -> "$minutes min"
        }
    }

    /**
     * Null and any code not listed here fall through to the generic else text.
     */
    fun weatherDescription(code: Int?): String = when (code) {
        0 -> "Bezchmurnie"
        1, 2 -> "Małe zachmurzenie"
        3 -> "Zachmurzenie całkowite"
        45, 48 -> "Mgła"
        51, 53, 55, 56, 57 -> "Mżawka"
        61, 63, 65, 66, 67, 80, 81, 82 -> "Deszcz"
        71, 73, 75, 77, 85, 86 -> "Śnieg"
        95, 96, 99 -> "Burza"
        else -> "Warunki zmienne"
    }
}
