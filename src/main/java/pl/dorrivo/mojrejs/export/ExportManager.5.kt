package pl.dorrivo.mojrejs.export

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.VoyageStatistics

class ExportManager(private val context: Context) {

    private fun buildGpx(details: VoyageDetails): String = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<gpx version="1.1" creator="Mój Rejs Mazury 4.0.0-debug" xmlns="http://www.topografix.com/GPX/1/1">""")
        append("<metadata><name>").append(xml(details.voyage.title)).append("</name><time>")
            .append(Instant.ofEpochMilli(details.voyage.updatedAt)).append("</time></metadata>\n")
        details.waypoints.forEach { wp ->
            append("<wpt lat=\"").append(wp.latitude).append("\" lon=\"").append(wp.longitude).append("\">")
                .append("<name>").append(xml(wp.name)).append("</name><desc>").append(xml(wp.notes)).append("</desc></wpt>\n")
        }
        append("<trk><name>").append(xml(details.voyage.title)).append("</name>\n")
        // One track segment per stage, ordered by stage id
        details.track.groupBy { it.stageId }.toSortedMap().values.forEach { stagePoints ->
            append("<trkseg>\n")
            // groupBy keeps the original track order of points inside each stage.
            stagePoints.forEach { p ->
                append("<trkpt lat=\"").append(p.latitude).append("\" lon=\"").append(p.longitude).append("\">")
                // Elevation is written only when an altitude was recorded.
                p.altitudeM?.let { append("<ele>").append(it).append("</ele>") }
                // Instant prints ISO-8601 in UTC with a trailing Z, as GPX expects.
                append("<time>").append(Instant.ofEpochMilli(p.recordedAt)).append("</time>")
                append("<extensions><speed>").append(p.speedMps).append("</speed><course>").append(p.bearingDeg)
                    .append("</course><accuracy>").append(p.accuracyM).append("</accuracy></extensions>")
                append("</trkpt>\n")
            }
            append("</trkseg>\n")
        }
        appendLine("</trk></gpx>")
    }

    private fun buildKml(details: VoyageDetails): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""")
        append("\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>")
        append("<name>").append(xml(details.voyage.title)).append("</name>")
        details.track.groupBy { it.stageId }.toSortedMap().onEach { (stageId, points) ->
            val stage = details.stages.firstOrNull { it.id == stageId }
            // If no stage matches the id, the raw stage id is used as the label.
            append("<Placemark><name>Etap ").append(stage?.sequence ?: stageId).append("</name>")
            append("<Style><LineStyle><color>ffb7a900</color><width>4</width></LineStyle></Style><LineString><tessellate>1</tessellate><coordinates>")
            // KML orders coordinates as longitude, latitude, altitude; a missing altitude is
            // written as 0.0.
            points.forEach { p -> append(p.longitude).append(',').append(p.latitude).append(',').append(p.altitudeM ?: 0.0).append(' ') }
            append("</coordinates></LineString></Placemark>")
        }
        details.events.filter { it.latitude != null && it.longitude != null }.forEach { event ->
            append("<Placemark><name>").append(xml(event.title)).append("</name><description>")
                .append(xml(event.notes)).append("</description><Point><coordinates>")
                .append(event.longitude).append(',').append(event.latitude).append(",0</coordinates></Point></Placemark>")
        }
        append("</Document></kml>")
    }

    private fun buildCsv(details: VoyageDetails): String = buildString {
        appendLine("stage;time_utc;latitude;longitude;accuracy_m;speed_kn;course_deg;distance_from_previous_m")
        // Points whose stage is not found are written with stage 0.
        details.track.forEach { p ->
            val stage = details.stages.firstOrNull { it.id == p.stageId }?.sequence ?: 0
            // Locale.US keeps '.' as the decimal separator whatever the device locale, so numbers
            // never collide with the ';' delimiter.
            append(stage).append(';').append(Instant.ofEpochMilli(p.recordedAt)).append(';')
                .append("%.7f;%.7f;%.1f;%.2f;%.1f;%.1f".format(
                    Locale.US, p.latitude, p.longitude, p.accuracyM, GeoUtils.mpsToKnots(p.speedMps), p.bearingDeg, p.distanceFromPreviousM
                )).append('\n')
        }
    }

    private fun buildManifest(details: VoyageDetails): JSONObject =
        JSONObject().apply {
            put("schema", 3)
            put("application", "Mój Rejs Mazury")
            put("version", "4.0.0-debug")
            put("generatedAt", System.currentTimeMillis())
            put("voyage", JSONObject().apply {
                put("id", details.voyage.id)
                put("title", details.voyage.title)
                put("plannedStart", details.voyage.plannedStart)
                put("plannedEnd", details.voyage.plannedEnd)
                // org.json drops a key whose value is null, so unset actual times are absent from
                // the manifest rather than written as null.
                put("actualStart", details.voyage.actualStart)
                put("actualEnd", details.voyage.actualEnd)
                put("status", details.voyage.status.name)
                put("distanceM", details.voyage.totalDistanceM)
                put("movingDurationMs", details.voyage.movingDurationMs)
            })
            // With no boat the "boat" key is omitted entirely.
            put("boat", details.boat?.let { JSONObject().apply { put("name", it.name); put("model", it.model); put("registration", it.registration) } })
            put("stages", JSONArray(details.stages.map { JSONObject().apply {
                put("sequence", it.sequence); put("start", it.startTime); put("end", it.endTime); put("distanceM", it.distanceM)
            } }))
            put("events", JSONArray(details.events.map { JSONObject().apply {
                put("type", it.type.name); put("title", it.title); put("time", it.occurredAt); put("latitude", it.latitude); put("longitude", it.longitude)
            } }))
            // Boat and cover paths are deduplicated, so one file used as both counts once.
            put("photoCount", details.photos.size + details.boatPhotos.size + listOfNotNull(details.boat?.photoPath, details.voyage.coverPhotoPath).distinct().size)
            put("trackPointCount", details.track.size)
        }

    private fun outputFile(details: VoyageDetails, extension: String): File {
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        // The stamp has minute resolution, so two exports of one voyage within the same minute get
        // the same path.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm", Locale.US).withZone(ZoneId.systemDefault()).format(Instant.now())
        return File(directory, "${safeName(details.voyage.title)}-$stamp.$extension")
    }

    /**
     * A blank title becomes "rejs"; other disallowed characters become '_' and the result is cut
     * to 70 characters.
     */
    private fun safeName(value: String): String =
        value.trim().ifBlank { "rejs" }.replace(Regex("[^A-Za-z0-9ąćęłńóśźżĄĆĘŁŃÓŚŹŻ._-]"), "_").take(70)

    private fun voyageDateRange(voyage: Voyage): String {
        val start = voyage.actualStart ?: voyage.plannedStart
        val end = voyage.actualEnd ?: voyage.plannedEnd
        // When no end is known, only the start is shown.
        return Formatters.dateTime(start) + if (end != null) " – " + Formatters.dateTime(end) else ""
    }

    /**
     * Blank ports are skipped; if both are blank the label is "Szlak rejsu".
     */
    private fun routeLabel(voyage: Voyage): String =
        listOf(voyage.startPort, voyage.endPort).filter { it.isNotBlank() }.joinToString(" → ").ifBlank { "Szlak rejsu" }

    /**
     * Named crew members take precedence over the free-text crew field.
     */
    private fun crewLabel(details: VoyageDetails): String = when {
        details.crewMembers.isNotEmpty() -> details.crewMembers.joinToString { it.name }
        details.voyage.crew.isNotBlank() -> details.voyage.crew
        else -> "—"
    }

    private fun coordinate(lat: Double, lon: Double): String =
        "%.6f, %.6f".format(Locale.US, lat, lon)

    private fun statistics(details: VoyageDetails): VoyageStatistics {
        val start = details.voyage.actualStart ?: details.voyage.plannedStart
        val end = details.voyage.actualEnd ?: details.track.lastOrNull()?.recordedAt ?: start
        // End falls back to the last track point's time, then to start, and negative spans are
        // clamped, so the total is never below zero.
        val totalDuration = (end - start).coerceAtLeast(0L)
        // Capping moving time at the total keeps the anchored time non-negative, e.g. 5 h total
        // and 6 h moving gives 5 h moving and 0 anchored.
        val moving = details.voyage.movingDurationMs.coerceAtMost(totalDuration)
        val anchor = (totalDuration - moving).coerceAtLeast(0L)
        // Metres per second over moving time only, e.g. 18000 m in 7,200,000 ms gives 2.5 m/s;
        // zero moving time yields 0.0 instead of dividing by zero.
        val avgMps = if (moving <= 0L) 0.0 else details.voyage.totalDistanceM / (moving / 1000.0)
        // Number of distinct stage places, ignoring case
        val placeNames = details.stages.flatMap { listOf(it.startPlace, it.endPlace) }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }.size
        return VoyageStatistics(
            details.voyage.totalDistanceM,
            moving,
            totalDuration,
            anchor,
            avgMps,
            details.voyage.maxSpeedMps,
            details.stages.size,
            details.events.size,
            details.photos.size + details.boatPhotos.size,
            placeNames,
        )
    }

    private fun ZipOutputStream.addFile(file: File, entryName: String) {
        putNextEntry(ZipEntry(entryName).apply { time = file.lastModified() })
        // Only the file stream is closed here; the zip stream stays open for further entries.
        FileInputStream(file).buffered().use { input -> input.copyTo(this) }
        closeEntry()
    }

    /**
     * Ampersands must be escaped first; doing them later would turn the entities produced by the
     * other replacements into "&amp;lt;" and similar.
     */
    private fun xml(value: String): String = value
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
}
