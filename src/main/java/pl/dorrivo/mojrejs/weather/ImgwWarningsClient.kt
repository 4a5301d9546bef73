/*
 * Downloads the IMGW meteorological warnings list, keeps only the entries that apply to the Mazury
 * counties, and turns each one into a WeatherAlert. fetchMazuryWarnings runs the loop, calls
 * appliesToMazury to filter each entry and calls parse for every timestamp. When a time is missing
 * or malformed, parse returns null and the loop falls back to a default, so a bad entry is still
 * kept.
 */
package pl.dorrivo.mojrejs.weather

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import pl.dorrivo.mojrejs.model.AlertSeverity
import pl.dorrivo.mojrejs.model.AlertSource
import pl.dorrivo.mojrejs.model.WeatherAlert
import pl.dorrivo.mojrejs.network.HttpJsonClient

class ImgwWarningsClient(private val http: HttpJsonClient) {
    // TERYT prefixes of the counties treated as the Mazury area
    private val mazuryCounties = setOf("2806", "2808", "2810", "2816", "2819")
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    suspend fun fetchMazuryWarnings(): List<WeatherAlert> {
        val array = JSONArray(http.get("https://danepubliczne.imgw.pl/api/data/warningsmeteo"))
        val alerts = mutableListOf<WeatherAlert>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            if (!appliesToMazury(item)) continue
            // Missing times fall back in a chain: no publish time becomes now, no start becomes
            // the publish time, and no end becomes start plus 21,600,000 ms, which is six hours.
            val published = parse(item.optString("opublikowano")) ?: System.currentTimeMillis()
            val from = parse(item.optString("obowiazuje_od")) ?: published
            val to = parse(item.optString("obowiazuje_do")) ?: (from + 6*60*60*1000L)
            // A missing level defaults to 1 and out-of-range values are clamped, so 0 becomes 1
            // and 5 becomes 3.
            val degree = item.optInt("stopien", 1).coerceIn(1, 3)
            val event = item.optString("nazwa_zdarzenia").ifBlank { "Ostrzeżenie meteorologiczne IMGW" }
            val content = item.optString("tresc").trim().takeIf { it.isNotBlank() }
            val probability = item.optString("prawdopodobienstwo").trim().takeIf { it.isNotBlank() }
                ?.let { if (it.endsWith("%")) it else "$it%" }
            val probabilityText = probability?.let { "Prawdopodobieństwo: $it." }
            // An empty comment, or "Brak" or "Brak." in any letter case, is dropped from the description.
            val comment = item.optString("komentarz").trim().takeIf { it.isNotBlank() && !it.equals("Brak.", true) && !it.equals("Brak", true) }
            val description = listOfNotNull(content, probabilityText, comment).joinToString("\n")
            // With no id, the event name and start millis form the key, so two entries with the
            // same event and start share an id.
            val id = "imgw-${item.optString("id").ifBlank { "$event-$from" }}"
            alerts += WeatherAlert(
                id = id,
                source = AlertSource.IMGW,
                severity = when (degree) { 3 -> AlertSeverity.RED; 2 -> AlertSeverity.ORANGE; else -> AlertSeverity.YELLOW },
                title = "IMGW stopień $degree: $event",
                description = description,
                issuedAt = published,
                validFrom = from,
                validTo = to,
                phenomenon = event
            )
        }
        return alerts
    }

    private fun appliesToMazury(item: JSONObject): Boolean {
        // Entries with no teryt array, or with an empty one, are treated as applying everywhere
        // and are kept.
        val terc = item.optJSONArray("teryt") ?: return true
        if (terc.length() == 0) return true
        for (i in 0 until terc.length()) {
            // Non-digits are stripped before the prefix match, so "2806-01" becomes "280601",
            // which starts with "2806" and matches.
            val code = terc.optString(i).filter { it.isDigit() }
            if (mazuryCounties.any { code.startsWith(it) }) return true
        }
        return false
    }

    /**
     * Reads the text as Warsaw local time in the formatter's pattern; blank or malformed text
     * gives null.
     */
    private fun parse(value: String): Long? = runCatching {
        LocalDateTime.parse(value, formatter).atZone(ZoneId.of("Europe/Warsaw")).toInstant().toEpochMilli()
    }.getOrNull()
}
