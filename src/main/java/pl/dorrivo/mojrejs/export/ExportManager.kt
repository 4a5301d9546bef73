/*
 * Turns a loaded voyage into files in the app cache. GPX, KML, CSV and a JSON manifest are built
 * as strings, while the journal and the poster are drawn page by page into a PdfDocument through
 * the inner PdfReport class. Map images come from a MapLibre snapshot taken on the main thread
 * within an 18-second timeout, then decorated with the route and markers. Where no snapshot is
 * available, the PDF map areas draw a plain schematic of the GPS points instead. PDF writing runs
 * on the IO dispatcher after the maps exist, and the map bitmaps are recycled once writing has
 * returned. The ZIP package reuses the same builders inside a throwaway directory.
 */
package pl.dorrivo.mojrejs.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.snapshotter.MapSnapshot
import org.maplibre.android.snapshotter.MapSnapshotter
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.AlertSeverity
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.ExportTemplate
import pl.dorrivo.mojrejs.model.MobStatus
import pl.dorrivo.mojrejs.model.PhotoLayout
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.UiSettings
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.model.VoyageStatistics
import pl.dorrivo.mojrejs.model.WeatherSnapshot

// Writes the PDF, poster, GPX, KML, CSV and ZIP voyage exports.
class ExportManager(private val context: Context) {

    /**
     * Suspends because the map snapshots are rendered before the pages are drawn. The result goes
     * to a cache file named after the voyage title and the current minute.
     */
    suspend fun createPdf(details: VoyageDetails, ui: UiSettings): Artifact {
        val output = outputFile(details, "pdf")
        createPdfFile(output, details, ui)
        return Artifact(output, "dziennik PDF", "application/pdf")
    }

    /**
     * Writes on the calling thread. The builder does no I/O, so only this writeText call touches
     * storage.
     */
    fun createGpx(details: VoyageDetails): Artifact {
        val output = outputFile(details, "gpx")
        output.writeText(buildGpx(details), Charsets.UTF_8)
        return Artifact(output, "ślad GPX", "application/gpx+xml")
    }

    fun createKml(details: VoyageDetails): Artifact {
        val output = outputFile(details, "kml")
        output.writeText(buildKml(details), Charsets.UTF_8)
        return Artifact(output, "trasa KML", "application/vnd.google-earth.kml+xml")
    }

    /**
     * Uses the semicolon-separated layout that buildCsv produces. The file is written as UTF-8
     * with no byte-order mark.
     */
    fun createCsv(details: VoyageDetails): Artifact {
        val output = outputFile(details, "csv")
        output.writeText(buildCsv(details), Charsets.UTF_8)
        return Artifact(output, "dane CSV", "text/csv")
    }

    /**
     * Uses the same "pdf" extension as createPdf. Within the same minute both exports resolve to
     * one path in outputFile, so the later file replaces the earlier one.
     */
    suspend fun createPosterA3(details: VoyageDetails): Artifact {
        val output = outputFile(details, "pdf")
        createPosterFile(output, details)
        return Artifact(output, "plakat rejsu", "application/pdf")
    }

    // Builds the export files in a temporary cache directory, zips them together with any existing
    // photos, then removes the directory.
    suspend fun createVoyagePackage(details: VoyageDetails, ui: UiSettings): Artifact {
        val output = outputFile(details, "zip")
        // The nanoTime suffix gives repeated or concurrent packages of the same voyage their own
        // working directory, so one cleanup cannot delete another package's files.
        val tempDir = File(context.cacheDir, "voyage-package-${details.voyage.id}-${System.nanoTime()}")
            .apply { mkdirs() }
        try {
            val pdf = File(tempDir, "Dziennik-${safeName(details.voyage.title)}.pdf")
            // Renders the PDF with the caller's template and settings, exactly as createPdf does,
            // including any map snapshots.
            createPdfFile(pdf, details, ui)
            val gpx = File(tempDir, "track.gpx").apply { writeText(buildGpx(details), Charsets.UTF_8) }
            val kml = File(tempDir, "track.kml").apply { writeText(buildKml(details), Charsets.UTF_8) }
            val csv = File(tempDir, "track.csv").apply { writeText(buildCsv(details), Charsets.UTF_8) }
            val manifest = File(tempDir, "manifest.json")
            // Indented by two spaces for readability. The manifest is the only JSON entry in the
            // archive.
            manifest.writeText(buildManifest(details).toString(2), Charsets.UTF_8)

            // The archive is written and closed inside the try block, before the finally clause
            // deletes the sources. Adding entries after the deletion would find no files.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(output))).use { zip ->
                listOf(pdf, gpx, kml, csv, manifest).forEach { file -> zip.addFile(file, file.name) }
                // Photo paths that no longer point to a regular file are skipped without an error,
                // so the archive holds only photos that still exist.
                details.voyage.coverPhotoPath?.let { path ->
                    File(path).takeIf { it.isFile }?.let { zip.addFile(it, "photos/voyage-cover-${it.name}") }
                }
                details.boat?.photoPath?.let { path ->
                    File(path).takeIf { it.isFile }?.let { zip.addFile(it, "photos/boat-primary-${it.name}") }
                }
                // A 1-based index and a per-group prefix keep entry names distinct when two photos
                // share a file name. ZipOutputStream rejects a duplicate entry name.
                details.boatPhotos.forEachIndexed { index, photo ->
                    File(photo.path).takeIf { it.isFile }?.let { zip.addFile(it, "photos/boat-${index + 1}-${it.name}") }
                }
                details.photos.forEachIndexed { index, photo ->
                    File(photo.path).takeIf { it.isFile }?.let { zip.addFile(it, "photos/voyage-${index + 1}-${it.name}") }
                }
            }
        } finally {
            // Runs even when building or zipping throws, so the cache never keeps the intermediate
            // PDF, GPX, KML, CSV and manifest files.
            tempDir.deleteRecursively()
        }
        return Artifact(output, "pakiet rejsu ZIP", "application/zip")
    }

    /**
     * Rendering happens before the IO switch. For stages, the work depends on the template, so
     * SUMMARY and ALBUM never pay for per-stage snapshots.
     */
    private suspend fun createPdfFile(file: File, details: VoyageDetails, ui: UiSettings) {
        val template = ui.exportTemplate
        // Null when the voyage has no track, or when renderMap times out or fails. Either way the
        // main map page draws the schematic.
        val mainMap = if (details.track.isNotEmpty()) renderMap(details.track, details.events, details.photos) else null
        // Separate stage maps are rendered for at most the first 20 stages.
        val stageMaps = if (template == ExportTemplate.FULL && ui.includeStageMapsInPdf) {
            details.stages.take(MAX_STAGE_MAPS).associate { stage ->
                val points = details.track.filter { it.stageId == stage.id }
                // A stage with no points maps to null rather than being left out. The stage page
                // then looks up null and draws the schematic or the "no track" text.
                stage.id to if (points.isEmpty()) null else renderMap(
                    points,
                    details.events.filter { it.stageId == stage.id },
                    details.photos.filter { photo -> details.events.firstOrNull { it.id == photo.eventId }?.stageId == stage.id }
                )
            }
        } else emptyMap()
        withContext(Dispatchers.IO) {
            // writePdfFile only draws and writes the file, so the blocking PdfDocument.writeTo
            // call does not run on the caller's dispatcher.
            writePdfFile(file, details, mainMap, template, ui, stageMaps)
        }
        // The bitmaps are freed only after the whole document is written. PdfReport.map also skips
        // a bitmap that is already recycled.
        mainMap?.recycle()
        stageMaps.values.filterNotNull().forEach(Bitmap::recycle)
    }

    private fun drawCover(report: PdfReport, details: VoyageDetails) {
        // The first non-null value wins: the voyage cover, then a photo flagged as cover, then the
        // boat's primary photo, then the first boat photo. If all are null, coverPage draws the
        // wave background.
        val coverPhoto = details.voyage.coverPhotoPath
            ?: details.photos.firstOrNull { it.isCover }?.path
            ?: details.boat?.photoPath
            ?: details.boatPhotos.firstOrNull()?.path
        // The boat line joins name and model with a bullet and leaves out blank parts. For
        // example, a blank model gives just the name, and no boat gives an empty line that
        // coverPage does not draw.
        report.coverPage(
            title = details.voyage.title,
            subtitle = routeLabel(details.voyage),
            date = voyageDateRange(details.voyage),
            photoPath = coverPhoto,
            boat = details.boat?.let { listOf(it.name, it.model).filter(String::isNotBlank).joinToString(" • ") }.orEmpty(),
            headline = "${Formatters.distance(details.voyage.totalDistanceM)}  •  ${Formatters.duration(details.voyage.movingDurationMs)}"
        )
    }

    private fun drawSummary(report: PdfReport, details: VoyageDetails) {
        // Uses derived statistics, not the raw voyage fields, so moving time shown here never
        // exceeds total time.
        val stats = statistics(details)
        report.newContentPage("Podsumowanie rejsu")
        report.metricGrid(listOf(
            "Dystans" to Formatters.distance(stats.distanceM),
            "Czas w ruchu" to Formatters.duration(stats.movingDurationMs),
            "Czas całkowity" to Formatters.duration(stats.totalDurationMs),
            "Prędkość maks." to Formatters.speed(stats.maxSpeedMps),
            "Etapy" to stats.stageCount.toString(),
            "Zdjęcia" to stats.photoCount.toString()
        ))
        report.section("Dane podstawowe")
        report.keyValue("Rejs", details.voyage.title)
        report.keyValue("Termin", voyageDateRange(details.voyage))
        report.keyValue("Trasa", routeLabel(details.voyage))
        report.keyValue("Kapitan", details.voyage.captain.ifBlank { "—" })
        // Prints "name — model" only when the model is non-blank. Otherwise only the name is
        // printed, and "—" is printed when there is no boat.
        report.keyValue("Łódź", details.boat?.let { boat -> "${boat.name}${boat.model.takeIf(String::isNotBlank)?.let { model -> " — $model" }.orEmpty()}" } ?: "—")
        report.keyValue("Załoga", crewLabel(details))
        report.keyValue("Cel rejsu", details.voyage.purpose.ifBlank { "—" })
        if (details.voyage.notes.isNotBlank()) {
            report.section("Opis i uwagi")
            report.paragraph(details.voyage.notes)
        }
        // Only the first snapshot in weatherHistory is treated as the starting conditions, so the
        // list order decides which one is printed.
        details.weatherHistory.firstOrNull()?.let { weather ->
            report.section("Warunki przy rozpoczęciu")
            report.keyValue("Temperatura", Formatters.temperature(weather.temperatureC))
            report.keyValue("Wiatr", "${Formatters.wind(weather.windSpeedKn)} ${GeoUtils.cardinalDirection(weather.windDirectionDeg)}; porywy ${Formatters.wind(weather.windGustKn)}")
            // Pressure is optional. The value is rounded to whole hectopascals in the device
            // locale, and a missing value prints a dash.
            report.keyValue("Ciśnienie", weather.pressureHpa?.let { "%.0f hPa".format(Locale.getDefault(), it) } ?: "—")
        }
    }

    private fun drawMainMap(report: PdfReport, details: VoyageDetails, bitmap: Bitmap?) {
        report.newContentPage("Mapa całego rejsu")
        // Passes the track along with the bitmap so map() can draw the schematic when the bitmap
        // is null or recycled.
        report.map(bitmap, details.track, "Pełny ślad GPS z etapami, punktami zdarzeń i miejscami wykonania zdjęć")
        report.spacer(8f)
        // The trailing true selects the small paint for this note. The wording depends on whether
        // a snapshot exists.
        report.paragraph(
            if (bitmap == null) "Podkład mapowy nie był dostępny podczas eksportu. Pokazano schemat śladu GPS bez zastosowania nawigacyjnego."
            else "Podkład mapowy: OpenFreeMap / OpenStreetMap, renderowanie MapLibre. Trasa jest zapisem odbiornika GPS telefonu.",
            true
        )
        if (details.waypoints.isNotEmpty()) {
            report.section("Punkty trasy")
            // Sorted case-insensitively by name, so the order does not depend on how the waypoints
            // are stored.
            details.waypoints.sortedBy { it.name.lowercase() }
                .forEach { waypoint ->
                    report.bullet("${waypoint.name} — ${coordinate(waypoint.latitude, waypoint.longitude)}${if (waypoint.isActiveTarget) " (aktywny cel)" else ""}")
                }
        }
    }

    private fun drawBoat(pdf: PdfReport, details: VoyageDetails) {
        // Without a boat, the whole boat page is left out. Boat photos alone do not produce it.
        val boat = details.boat ?: return
        pdf.newContentPage("Karta łodzi")
        // The primary photo is preferred, then the first gallery photo. With neither, drawPhoto
        // shows a placeholder box.
        val photo = boat.photoPath ?: details.boatPhotos.firstOrNull()?.path
        pdf.photo(photo, 210f, listOf(boat.name, boat.model).filter { it.isNotBlank() }.joinToString(" — "))
        // Only the filled-in boat facts are printed
        val facts = listOf(
            "Nazwa" to boat.name,
            "Model" to boat.model,
            "Rejestracja" to boat.registration,
            "Znak wywoławczy" to boat.callSign,
            "Port macierzysty" to boat.homePort,
            "Długość" to (boat.lengthM?.let { "%.2f m".format(Locale.getDefault(), it) } ?: ""),
            "Szerokość" to (boat.widthM?.let { "%.2f m".format(Locale.getDefault(), it) } ?: ""),
            "Zanurzenie" to (boat.draftM?.let { "%.2f m".format(Locale.getDefault(), it) } ?: ""),
            "Wysokość masztu" to (boat.mastHeightM?.let { "%.2f m".format(Locale.getDefault(), it) } ?: ""),
            "Silnik" to boat.engine,
            "Moc" to (boat.enginePowerKw?.let { "%.1f kW".format(Locale.getDefault(), it) } ?: ""),
            "Zbiornik paliwa" to (boat.fuelCapacityL?.let { "%.0f l".format(Locale.getDefault(), it) } ?: ""),
            "Zbiornik wody" to (boat.waterCapacityL?.let { "%.0f l".format(Locale.getDefault(), it) } ?: ""),
            "Powierzchnia żagli" to (boat.sailAreaM2?.let { "%.1f m²".format(Locale.getDefault(), it) } ?: ""),
            "Armator" to boat.ownerName,
            "Telefon armatora" to boat.ownerPhone,
            "Kontakt awaryjny" to boat.emergencyContact,
            "Polisa" to boat.insurancePolicy
        ).filter { it.second.isNotBlank() }
        // Shown in pairs, two per row, and each value is cut to 38 characters. The list is already
        // filtered, so the boxes only hold filled-in facts.
        pdf.twoColumnKeyValues(facts)
        // Each non-blank long text becomes its own section with a wrapped paragraph, in the fixed
        // order listed here.
        listOf(
            "Wyposażenie bezpieczeństwa" to boat.safetyEquipment,
            "Uwagi serwisowe" to boat.serviceNotes,
            "Dokumenty" to boat.documentsNotes,
            "Uwagi" to boat.notes
        ).filter { it.second.isNotBlank() }.forEach { (title, text) ->
            pdf.section(title)
            pdf.paragraph(text)
        }
        // The gallery always uses the two-column layout, whatever photo layout the user chose for
        // voyage photos.
        if (details.boatPhotos.isNotEmpty()) {
            pdf.section("Galeria łodzi")
            pdf.photoGrid(details.boatPhotos.map { PhotoDescriptor(it.path, it.caption, it.createdAt) }, PhotoLayout.TWO)
        }
    }

    private fun drawCrew(pdf: PdfReport, details: VoyageDetails) {
        val crew = details.crewMembers
        // The page is skipped only when there are no structured crew members and the free-text
        // crew field is blank.
        if (crew.isEmpty() && details.voyage.crew.isBlank()) return
        pdf.newContentPage("Załoga")
        // Without structured members, the free-text crew field is printed as one paragraph in
        // place of cards.
        if (crew.isEmpty()) {
            pdf.paragraph(details.voyage.crew)
            return
        }
        // Members are sorted by role, ignoring case. The card number follows that sorted order,
        // not the stored order.
        crew.sortedBy { it.role.lowercase() }.forEachIndexed { index, member ->
            pdf.cardTitle("${index + 1}. ${member.name}", member.role)
            if (member.phone.isNotBlank()) pdf.keyValue("Telefon", member.phone)
            if (member.emergencyContact.isNotBlank()) pdf.keyValue("Kontakt awaryjny", member.emergencyContact)
            if (member.notes.isNotBlank()) pdf.paragraph(member.notes, indent = 12f)
            pdf.spacer(7f)
        }
    }

    /**
     * Used by the SUMMARY and ALBUM templates. Each stage gets a compact card plus one row of
     * three metrics.
     */
    private fun drawStagesTable(pdf: PdfReport, details: VoyageDetails) {
        pdf.newContentPage("Etapy rejsu")
        if (details.stages.isEmpty()) {
            pdf.paragraph("Brak zapisanych etapów.")
            return
        }
        // Blank place names fall back to labels. An open stage (no endTime) reads "in progress",
        // and a finished stage with no end place reads "stop".
        details.stages.forEach { stage ->
            val title = "Etap ${stage.sequence}: ${stage.startPlace.ifBlank { "start" }} → ${stage.endPlace.ifBlank { if (stage.endTime == null) "w toku" else "postój" }}"
            pdf.cardTitle(title, "${Formatters.dateTime(stage.startTime)} – ${stage.endTime?.let(Formatters::dateTime) ?: "w toku"}")
            pdf.metricRow(listOf(
                "Dystans" to Formatters.distance(stage.distanceM),
                "Czas w ruchu" to Formatters.duration(stage.movingDurationMs),
                "Maks." to Formatters.speed(stage.maxSpeedMps)
            ))
        }
    }

    private fun drawStagesDetailed(pdf: PdfReport, details: VoyageDetails, stageMaps: Map<Long, Bitmap?>) {
        // Unlike the stage table, an empty stage list adds no page at all.
        if (details.stages.isEmpty()) return
        details.stages.forEach { stage ->
            pdf.newContentPage("Etap ${stage.sequence}")
            pdf.heading("${stage.startPlace.ifBlank { "Start" }} → ${stage.endPlace.ifBlank { if (stage.endTime == null) "W toku" else "Postój" }}")
            pdf.metricGrid(listOf(
                "Dystans" to Formatters.distance(stage.distanceM),
                "Czas w ruchu" to Formatters.duration(stage.movingDurationMs),
                "Prędkość maks." to Formatters.speed(stage.maxSpeedMps),
                "Start" to Formatters.dateTime(stage.startTime),
                "Koniec" to (stage.endTime?.let(Formatters::dateTime) ?: "w toku")
            ))
            val stageTrack = details.track.filter { it.stageId == stage.id }
            // Looks up the stage's snapshot by id. Stages beyond the first 20, stages without
            // points, and exports with stage maps turned off all get null here and fall back to
            // the schematic.
            pdf.map(stageMaps[stage.id], stageTrack, "Ślad etapu ${stage.sequence}", 260f)
            val stageEvents = details.events.filter { it.stageId == stage.id }
            if (stageEvents.isNotEmpty()) {
                pdf.section("Zdarzenia etapu")
                // Only the time of day is shown, since the page already belongs to one stage.
                stageEvents.forEach { pdf.timelineItem(Formatters.time(it.occurredAt), it.title, it.notes) }
            }
        }
    }

    /**
     * Merges stages, events, alerts and MOB incidents into one chronological list of Timeline
     * entries.
     */
    private fun drawTimeline(pdf: PdfReport, details: VoyageDetails) {
        pdf.newContentPage("Oś czasu dziennika")
        val entries = mutableListOf<Timeline>()
        details.stages.forEach {
            entries += Timeline(it.startTime, "Wypłynięcie — etap ${it.sequence}", it.startPlace)
            // A stage adds a mooring entry only when it has an end time.
            it.endTime?.let { end -> entries += Timeline(end, "Zacumowanie — etap ${it.sequence}", it.endPlace) }
        }
        details.events.forEach { entries += Timeline(it.occurredAt, it.title, it.notes) }
        details.alerts.forEach { entries += Timeline(it.validFrom, "${it.severity.name}: ${it.title}", it.description) }
        // Each incident adds a start entry at the alarm position, and a second entry when
        // resolved. The RECOVERED status is worded as "person recovered"; any other resolved
        // status is worded as "alarm cancelled".
        details.mobIncidents.forEach { incident ->
            entries += Timeline(incident.startedAt, "MOB — alarm uruchomiony", coordinate(incident.targetLatitude, incident.targetLongitude))
            incident.resolvedAt?.let { resolved ->
                entries += Timeline(resolved, "MOB — ${if (incident.status == MobStatus.RECOVERED) "osoba podjęta" else "alarm anulowany"}", incident.notes)
            }
        }
        // sortedBy is stable, so entries with equal times keep the order they were added in:
        // stages, then events, then alerts, then MOB.
        val sorted = entries.sortedBy { it.time }
        if (sorted.isEmpty()) pdf.paragraph("Brak wpisów.")
        sorted.forEach { pdf.timelineItem(Formatters.dateTime(it.time), it.title, it.detail) }
    }

    private fun drawWeather(pdf: PdfReport, details: VoyageDetails) {
        // The page appears when there is at least one weather snapshot or one alert.
        if (details.weatherHistory.isEmpty() && details.alerts.isEmpty()) return
        pdf.newContentPage("Pogoda i ostrzeżenia")
        // A line needs at least two points, so a single snapshot gets only the table row.
        if (details.weatherHistory.size >= 2) {
            pdf.weatherChart(details.weatherHistory)
            pdf.spacer(12f)
        }
        pdf.section("Rejestr pomiarów modelowych")
        // Lists only the 24 most recent snapshots in list order. For example, 30 snapshots print
        // entries 7 through 30.
        details.weatherHistory.takeLast(24).forEach { snapshot ->
            pdf.compactRow(
                Formatters.dateTime(snapshot.capturedAt),
                "${Formatters.temperature(snapshot.temperatureC)} • wiatr ${Formatters.wind(snapshot.windSpeedKn)} ${GeoUtils.cardinalDirection(snapshot.windDirectionDeg)} • porywy ${Formatters.wind(snapshot.windGustKn)}"
            )
        }
        pdf.section("Ostrzeżenia")
        if (details.alerts.isEmpty()) pdf.paragraph("Brak ostrzeżeń zapisanych w okresie rejsu.")
        details.alerts.forEach { alert ->
            pdf.alert(alert.severity, alert.title, alert.description, "${Formatters.dateTime(alert.validFrom)} – ${Formatters.dateTime(alert.validTo)} • ${alert.source}")
        }
    }

    /**
     * Lists incidents in stored order, numbered from 1.
     */
    private fun drawMob(report: PdfReport, details: VoyageDetails) {
        if (details.mobIncidents.isEmpty()) return
        report.newContentPage("Incydenty MOB")
        details.mobIncidents.forEachIndexed { index, incident ->
            report.cardTitle(
                "MOB ${index + 1} — ${incident.status.name}",
                Formatters.dateTime(incident.startedAt)
            )
            report.keyValue(
                "Pozycja alarmowa", coordinate(incident.targetLatitude, incident.targetLongitude)
            )
            // toInt truncates toward zero, so an accuracy of 7.9 m prints as ±7 m.
            report.keyValue("Dokładność GPS", "±${incident.targetAccuracyM.toInt()} m")
            // Resolved incidents show the time between start and resolution. Unresolved ones read
            // "active".
            report.keyValue(
                "Czas trwania",
                incident.resolvedAt?.let { Formatters.duration(it - incident.startedAt) }
                    ?: "aktywny")
            report.keyValue("Droga powrotna", "${incident.returnDistanceM.toInt()} m")
            report.keyValue(
                "Najmniejsza odległość",
                incident.minimumDistanceM?.let { "${it.toInt()} m" } ?: "—")
            if (incident.notes.isNotBlank()) report.paragraph(incident.notes)
            report.spacer(10f)
        }
    }

    private fun drawChecklist(report: PdfReport, details: VoyageDetails) {
        if (details.checklist.isEmpty()) return
        report.newContentPage("Checklista bezpieczeństwa")
        // Sorted by sortOrder. A ticked item gets a filled box with a check mark.
        details.checklist.sortedBy { it.sortOrder }.forEach {
            report.checkItem(
                it.checked, it.label
            )
        }
    }

    private fun drawSelectedPhotos(
        report: PdfReport,
        details: VoyageDetails,
        ui: UiSettings,
        maxPhotos: Int
    ) {
        // Without cover photos, fall back to the first eight photos of the voyage.
        val sourcePhotos =
            if (ui.includeAllPhotosInPdf) details.photos
            else details.photos.filter { it.isCover }.ifEmpty { details.photos.take(8) }
        // maxPhotos caps the list after selection. For example, SUMMARY with 12 cover photos
        // prints 8.
        val photos = sourcePhotos.take(maxPhotos).map { photo ->
            val event = details.events.firstOrNull { it.id == photo.eventId }
            // The caption is built as caption or event title, then " • " and the taken-at time,
            // then " • lat, lon" only when both coordinates exist.
            PhotoDescriptor(
                photo.path,
                "${photo.caption.ifBlank { event?.title ?: "Zdjęcie z rejsu" }} • ${
                    Formatters.dateTime(
                        photo.takenAt
                    )
                }${
                    if (photo.latitude != null && photo.longitude != null)
                        " • ${coordinate(photo.latitude, photo.longitude)}"
                    else ""
                }",
                photo.takenAt
            )
        }
        // When nothing is selected, the gallery page is not started.
        if (photos.isEmpty()) return
        // Only the page title depends on the template. The grid uses the user's photo layout in
        // every case.
        report.newContentPage(if (ui.exportTemplate == ExportTemplate.ALBUM) "Album rejsu" else "Galeria rejsu")
        report.photoGrid(photos, ui.photoLayout)
    }

    private suspend fun createPosterFile(
        file: File,
        details: VoyageDetails
    ) {
        // Only the full-voyage map is rendered. The poster has no per-stage maps.
        val map =
            details.track.takeIf { it.isNotEmpty() }
                ?.let { renderMap(it, details.events, details.photos) }
        withContext(Dispatchers.IO) {
            writePosterFile(file, details, map)
        }
        // Recycled only after writePosterFile has returned, since the poster is drawn from this
        // bitmap.
        map?.recycle()
    }

    /**
     * Returns null for an empty track and when no snapshot arrives within MAP_TIMEOUT_MS (18 s).
     * Callers treat null as "draw the schematic".
     */
    private suspend fun renderMap(
        track: List<TrackPoint>,
        events: List<VoyageEvent>,
        photos: List<EventPhoto>
    ): Bitmap? {
        if (track.isEmpty()) return null
        return withTimeoutOrNull(MAP_TIMEOUT_MS.milliseconds) {
            // The snapshotter is created and started on the main thread. Main.immediate avoids a
            // redispatch when the caller is already there.
            withContext(Dispatchers.Main.immediate) {
                renderMapSnapshot(this, track, events, photos)
            }
        }
    }

    /**
     * Draws onto a copy of the snapshot, using the snapshot's own projection from coordinates to
     * pixels, so the overlays line up with the map tiles.
     */
    internal fun decorateSnapshot(
        snapshot: MapSnapshot,
        track: List<TrackPoint>,
        events: List<VoyageEvent>,
        photos: List<EventPhoto>
    ): Bitmap {
        // A Canvas needs a mutable bitmap, so the snapshot's bitmap is copied as mutable
        // ARGB_8888. The caller owns this copy and recycles it later.
        val bitmap = snapshot.bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        // The wide white stroke is drawn first and acts as the halo under each coloured line.
        val route = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 10f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val stageColors = intArrayOf(
            Color.rgb(0, 167, 181),
            Color.rgb(48, 92, 190),
            Color.rgb(143, 74, 188),
            Color.rgb(242, 140, 40),
            Color.rgb(43, 155, 100),
            Color.rgb(180, 70, 90)
        )
        // Each stage is drawn as a white halo with a coloured line on top.
        track.groupBy { it.stageId }.toSortedMap().values.forEachIndexed { index, stage ->
            if (stage.size < 2) return@forEachIndexed
            // Points are taken in list order within the stage, so the line follows recording
            // order.
            val path = Path()
            stage.forEachIndexed { pointIndex, point ->
                val pixel =
                    snapshot
                        .pixelForLatLng(LatLng(point.latitude, point.longitude))
                val x = pixel.x
                val y = pixel.y
                if (pointIndex == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, route)
            // The colour comes from the group's position after sorting by stageId, not from the
            // stage sequence. A seventh group reuses the first colour.
            val selectedColor = stageColors[index % stageColors.size]
            // Copies the halo paint and only changes colour and width, so cap and join stay round.
            canvas.drawPath(
                path,
                Paint(route).apply {
                    color = selectedColor
                    strokeWidth = 5f
                }
            )
        }
        // The first track point gets the labelled start marker, drawn before the end marker. A
        // one-point track gets both markers at the same spot, with the end marker on top.
        track
            .firstOrNull()
            ?.let {
                decorateSnapshotMarker(
                    snapshot,
                    canvas, it.latitude, it.longitude, Color.rgb(43, 155, 100), 10f, "S"
                )
            }
        track
            .lastOrNull()
            ?.let {
                decorateSnapshotMarker(
                    snapshot,
                    canvas, it.latitude, it.longitude, Color.rgb(217, 56, 56), 10f, "K"
                )
            }
        // Events without both coordinates are skipped. Drawing order places photo markers above
        // event markers, and both above the route.
        events
            .filter { it.latitude != null && it.longitude != null }
            .forEach {
                decorateSnapshotMarker(
                    snapshot,
                    canvas, it.latitude!!, it.longitude!!, Color.rgb(242, 140, 40), 7f
                )
            }
        photos
            .filter { it.latitude != null && it.longitude != null }
            .forEach {
                decorateSnapshotMarker(
                    snapshot,
                    canvas, it.latitude!!, it.longitude!!, Color.rgb(63, 81, 181), 5f
                )
            }
        return bitmap
    }

    /**
     * Draws a white disc 3 px wider than the coloured disc, which gives a ring, and optionally a
     * centred label.
     */
    private fun decorateSnapshotMarker(
        snapshot: MapSnapshot,
        canvas: Canvas,
        lat: Double,
        lon: Double,
        color: Int,
        radius: Float,
        label: String? = null
    ) {
        val p = snapshot.pixelForLatLng(LatLng(lat, lon))
        val x = p.x
        val y = p.y
        canvas.drawCircle(
            x, y,
            radius + 3f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
        canvas.drawCircle(
            p.x,
            p.y, radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        if (!label.isNullOrBlank()) {
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = Color.WHITE
                // Text size scales with the marker. With radius 10, the text is 13 px and the
                // baseline sits about 4.6 px below the centre, so the letter sits near the middle.
                textSize = radius * 1.3f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(label, p.x, p.y + textPaint.textSize * 0.35f, textPaint)
        }
    }

    /**
     * Expects a non-empty track, since minOf and maxOf throw on an empty list. renderMap returns
     * early for that case.
     */
    private fun mapBounds(track: List<TrackPoint>): LatLngBounds {
        val south = track.minOf { it.latitude }
        val north = track.maxOf { it.latitude }
        val west = track.minOf { it.longitude }
        val east = track.maxOf { it.longitude }
        // Pad the track extent by 12%, but never less than 0.0025 degrees.
        val latPad = ((north - south) * 0.12).coerceAtLeast(0.0025)
        // Example: a latitude span of 0.1° pads by 0.012° on each side. A single point or a short
        // track pads by 0.0025°, so the region never collapses to zero size.
        val lngPad = ((east - west) * 0.12).coerceAtLeast(0.0025)
        // Written in LatLngBounds.from argument order: north, east, south, west.
        return LatLngBounds.from(north + latPad, east + lngPad, south - latPad, west - lngPad)
    }

    /**
     * Waypoints are written before the track, as the GPX 1.1 schema orders them. Text content goes
     * through xml() escaping, while numbers are appended as they are.
     */
    private fun buildGpx(details: VoyageDetails): String = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<gpx version="1.1" creator="Mój Rejs Mazury 4.0.0-debug" xmlns="http://www.topografix.com/GPX/1/1">""")
        append("<metadata><name>").append(xml(details.voyage.title)).append("</name><time>")
            .append(Instant.ofEpochMilli(details.voyage.updatedAt)).append("</time></metadata>\n")
        // Coordinates use Kotlin's default Double text, which always uses a dot as the decimal
        // separator, whatever the device locale.
        details.waypoints.forEach { wp ->
            append("<wpt lat=\"").append(wp.latitude).append("\" lon=\"").append(wp.longitude).append("\">")
                .append("<name>").append(xml(wp.name)).append("</name><desc>").append(xml(wp.notes)).append("</desc></wpt>\n")
        }
        // One trk element holds every stage. Segments follow ascending stageId, not stage
        // sequence.
        append("<trk><name>").append(xml(details.voyage.title)).append("</name>\n")
        // One track segment per stage, ordered by stage id
        details.track.groupBy { it.stageId }.toSortedMap().values.forEach { stagePoints ->
            append("<trkseg>\n")
            stagePoints.forEach { p ->
                append("<trkpt lat=\"").append(p.latitude).append("\" lon=\"").append(p.longitude).append("\">")
                // The ele element is written only when altitude is known. Instant prints ISO-8601
                // UTC text for the time element.
                p.altitudeM?.let { append("<ele>").append(it).append("</ele>") }
                append("<time>").append(Instant.ofEpochMilli(p.recordedAt)).append("</time>")
                // Speed, course and accuracy go into a non-standard extensions block, with raw
                // values in m/s, degrees and metres.
                append("<extensions><speed>").append(p.speedMps).append("</speed><course>").append(p.bearingDeg)
                    .append("</course><accuracy>").append(p.accuracyM).append("</accuracy></extensions>")
                append("</trkpt>\n")
            }
            append("</trkseg>\n")
        }
        appendLine("</trk></gpx>")
    }

    /**
     * Produces one LineString placemark per stage group plus one Point placemark per located
     * event.
     */
    private fun buildKml(details: VoyageDetails): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""")
        append("\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>")
        append("<name>").append(xml(details.voyage.title)).append("</name>")
        details.track.groupBy { it.stageId }.toSortedMap().onEach { (stageId, points) ->
            val stage = details.stages.firstOrNull { it.id == stageId }
            // Falls back to the raw stageId when no stage with that id is loaded.
            append("<Placemark><name>Etap ").append(stage?.sequence ?: stageId).append("</name>")
            append("<Style><LineStyle><color>ffb7a900</color><width>4</width></LineStyle></Style><LineString><tessellate>1</tessellate><coordinates>")
            // KML orders coordinates as longitude, latitude, altitude. A missing altitude is
            // written as 0.0, and tuples are separated by spaces.
            points.forEach { p -> append(p.longitude).append(',').append(p.latitude).append(',').append(p.altitudeM ?: 0.0).append(' ') }
            append("</coordinates></LineString></Placemark>")
        }
        // Events without both coordinates are left out. Event points are written with zero
        // altitude.
        details.events.filter { it.latitude != null && it.longitude != null }.forEach { event ->
            append("<Placemark><name>").append(xml(event.title)).append("</name><description>")
                .append(xml(event.notes)).append("</description><Point><coordinates>")
                .append(event.longitude).append(',').append(event.latitude).append(",0</coordinates></Point></Placemark>")
        }
        append("</Document></kml>")
    }

    private fun buildCsv(details: VoyageDetails): String = buildString {
        // The header names eight semicolon-separated columns. Each data row fills them in this
        // same order.
        appendLine("stage;time_utc;latitude;longitude;accuracy_m;speed_kn;course_deg;distance_from_previous_m")
        details.track.forEach { p ->
            val stage = details.stages.firstOrNull { it.id == p.stageId }?.sequence ?: 0
            // Locale.US keeps the decimal separator a dot, so values never clash with the
            // semicolon delimiter. Speed is converted from m/s to knots.
            append(stage).append(';').append(Instant.ofEpochMilli(p.recordedAt)).append(';')
                .append("%.7f;%.7f;%.1f;%.2f;%.1f;%.1f".format(
                    Locale.US, p.latitude, p.longitude, p.accuracyM, GeoUtils.mpsToKnots(p.speedMps), p.bearingDeg, p.distanceFromPreviousM
                )).append('\n')
        }
    }

    /**
     * org.json's put removes the key when the value is null, so absent dates, a missing boat or
     * missing event coordinates are left out of the manifest.
     */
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
                put("actualStart", details.voyage.actualStart)
                put("actualEnd", details.voyage.actualEnd)
                put("status", details.voyage.status.name)
                put("distanceM", details.voyage.totalDistanceM)
                put("movingDurationMs", details.voyage.movingDurationMs)
            })
            put("boat", details.boat?.let { JSONObject().apply { put("name", it.name); put("model", it.model); put("registration", it.registration) } })
            put("stages", JSONArray(details.stages.map { JSONObject().apply {
                put("sequence", it.sequence); put("start", it.startTime); put("end", it.endTime); put("distanceM", it.distanceM)
            } }))
            put("events", JSONArray(details.events.map { JSONObject().apply {
                put("type", it.type.name); put("title", it.title); put("time", it.occurredAt); put("latitude", it.latitude); put("longitude", it.longitude)
            } }))
            // Counts voyage photos, gallery photos, and the distinct non-null primary and cover
            // paths. For example, a boat photo also used as the cover counts once.
            put("photoCount", details.photos.size + details.boatPhotos.size + listOfNotNull(details.boat?.photoPath, details.voyage.coverPhotoPath).distinct().size)
            put("trackPointCount", details.track.size)
        }

    private fun outputFile(details: VoyageDetails, extension: String): File {
        // All single-file exports share the exports folder in the cache. mkdirs is a no-op when it
        // already exists.
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        // The stamp has minute precision and uses the device zone. For example, 14:05 local time
        // on any day yields the suffix "…-1405".
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm", Locale.US).withZone(ZoneId.systemDefault()).format(Instant.now())
        return File(directory, "${safeName(details.voyage.title)}-$stamp.$extension")
    }

    /**
     * A blank title becomes "rejs". Every character outside ASCII letters and digits, Polish
     * letters, dot, underscore and hyphen turns into "_", and the result is cut to 70 characters.
     * For example, "Rejs: A/B" becomes "Rejs__A_B".
     */
    private fun safeName(value: String): String =
        value.trim().ifBlank { "rejs" }.replace(Regex("[^A-Za-z0-9ąćęłńóśźżĄĆĘŁŃÓŚŹŻ._-]"), "_").take(70)

    private fun voyageDateRange(voyage: Voyage): String {
        // Actual times win over planned ones. A missing end leaves out the dash and the second
        // date.
        val start = voyage.actualStart ?: voyage.plannedStart
        val end = voyage.actualEnd ?: voyage.plannedEnd
        return Formatters.dateTime(start) + if (end != null) " – " + Formatters.dateTime(end) else ""
    }

    /**
     * Blank ports are dropped. One port prints alone, and with none the generic label is used.
     */
    private fun routeLabel(voyage: Voyage): String =
        listOf(voyage.startPort, voyage.endPort).filter { it.isNotBlank() }.joinToString(" → ").ifBlank { "Szlak rejsu" }

    /**
     * Structured crew names win over the free-text field. With neither, a dash is printed.
     */
    private fun crewLabel(details: VoyageDetails): String = when {
        details.crewMembers.isNotEmpty() -> details.crewMembers.joinToString { it.name }
        details.voyage.crew.isNotBlank() -> details.voyage.crew
        else -> "—"
    }

    /**
     * Fixed at six decimals with a dot separator, whatever the device locale.
     */
    private fun coordinate(lat: Double, lon: Double): String =
        "%.6f, %.6f".format(Locale.US, lat, lon)

    private fun statistics(details: VoyageDetails): VoyageStatistics {
        val start = details.voyage.actualStart ?: details.voyage.plannedStart
        // The end falls back to the last track point's time, then to the start, which gives zero
        // duration.
        val end = details.voyage.actualEnd ?: details.track.lastOrNull()?.recordedAt ?: start
        val totalDuration = (end - start).coerceAtLeast(0L)
        // Moving time is clamped so it never exceeds total time, and the anchored time is the
        // remainder. Example: total 4 h with a stored moving time of 5 h gives moving 4 h and
        // anchored 0.
        val moving = details.voyage.movingDurationMs.coerceAtMost(totalDuration)
        val anchor = (totalDuration - moving).coerceAtLeast(0L)
        // Average speed is metres per second. For example, 9000 m over 3,600,000 ms moving is 2.5
        // m/s, and zero moving time gives 0.0 instead of a division by zero.
        val avgMps = if (moving <= 0L) 0.0 else details.voyage.totalDistanceM / (moving / 1000.0)
        // Number of distinct stage places, ignoring case
        val visitedPlaces = details.stages.flatMap { listOf(it.startPlace, it.endPlace) }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }.size
        // The photo count includes boat gallery photos as well as voyage photos.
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
            visitedPlaces,
        )
    }

    private fun ZipOutputStream.addFile(file: File, entryName: String) {
        // Each entry carries the source file's modification time rather than the time the archive
        // was made.
        putNextEntry(ZipEntry(entryName).apply { time = file.lastModified() })
        // Closing only the input stream matters here. `this` is the zip stream, which must stay
        // open for the next entries.
        FileInputStream(file).buffered().use { input -> input.copyTo(this) }
        closeEntry()
    }

    /**
     * Ampersands must be escaped first; doing them later would turn the entities produced by the
     * other replacements into "&amp;lt;" and similar.
     */
    private fun xml(value: String): String = value
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

    /**
     * Describes a finished export: the file, a user-facing label and the MIME type to share it
     * with.
     */
    data class Artifact(val file: File, val label: String, val mimeType: String)

    /**
     * Draws a small sail-boat mark from triangles and an arc, with every offset scaled from the
     * mast top at (startX, startY).
     */
    private fun drawSailMark(canvas: Canvas, startX: Float, startY: Float, scale: Float) {
        val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        val bluePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = COLOR_PRIMARY; style = Paint.Style.FILL }
        val mastPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = 6f * scale; strokeCap = Paint.Cap.ROUND }
        // The mast is 180 units tall before scaling. For example, scale 0.35 gives about 63 px.
        canvas.drawLine(startX, startY, startX, startY + 180f * scale, mastPaint)
        val main = Path().apply { moveTo(startX - 8f * scale, startY + 8f * scale); lineTo(startX - 118f * scale, startY + 150f * scale); lineTo(startX - 8f * scale, startY + 150f * scale); close() }
        canvas.drawPath(main, whitePaint)
        val jib = Path().apply { moveTo(startX + 8f * scale, startY + 30f * scale); lineTo(startX + 82f * scale, startY + 150f * scale); lineTo(startX + 8f * scale, startY + 150f * scale); close() }
        canvas.drawPath(jib, bluePaint)
        val hullRect = RectF(startX - 125f * scale, startY + 145f * scale, startX + 95f * scale, startY + 205f * scale)
        val hullPaint = Paint(bluePaint).apply { style = Paint.Style.STROKE; strokeWidth = 9f * scale }
        // Draws 170° of the oval's lower half, starting 5° past the right-hand side, so the hull
        // curves below the sails.
        canvas.drawArc(hullRect, 5f, 170f, false, hullPaint)
    }

    /**
     * Draws the track with no map projection: longitude maps linearly to x and latitude to y, so
     * the shape can stretch to fill the rectangle.
     */
    private fun drawTrackSchematic(canvas: Canvas, track: List<TrackPoint>, rect: RectF) {
        // Fewer than two points cannot form a line, so a message is drawn instead.
        if (track.size < 2) { canvas.drawText("Brak wystarczającego śladu GPS", rect.left + 20f, rect.centerY(), paint(Color.DKGRAY, 12f, true)); return }
        val minLat = track.minOf { it.latitude }; val maxLat = track.maxOf { it.latitude }
        val minLon = track.minOf { it.longitude }; val maxLon = track.maxOf { it.longitude }
        // The ranges are floored at 1e-6 degrees, so a straight north–south or east–west track
        // does not divide by zero.
        val lonRange = (maxLon - minLon).coerceAtLeast(0.000001); val latRange = (maxLat - minLat).coerceAtLeast(0.000001)
        // Grouping and colouring follow ascending stageId, as on the snapshot map, but using the
        // eight-colour STAGE_COLORS palette.
        val stages = track.groupBy { it.stageId }.toSortedMap()
        stages.values.forEachIndexed { index, stagePoints ->
            if (stagePoints.size < 2) return@forEachIndexed
            // Y is measured up from rect.bottom, so north appears at the top.
            val path = Path().apply { moveTo(rect.left + ((stagePoints.first().longitude - minLon) / lonRange).toFloat() * rect.width(), rect.bottom - ((stagePoints.first().latitude - minLat) / latRange).toFloat() * rect.height()); stagePoints.drop(1).forEach { lineTo(rect.left + ((it.longitude - minLon) / lonRange).toFloat() * rect.width(), rect.bottom - ((it.latitude - minLat) / latRange).toFloat() * rect.height()) } }
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = STAGE_COLORS[index % STAGE_COLORS.size]; strokeWidth = 4f; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND })
        }
        fun x(point: TrackPoint) = rect.left + ((point.longitude - minLon) / lonRange).toFloat() * rect.width()
        fun y(point: TrackPoint) = rect.bottom - ((point.latitude - minLat) / latRange).toFloat() * rect.height()
        // The start and end dots use the first and last points of the whole track, not of each
        // stage.
        canvas.drawCircle(x(track.first()), y(track.first()), 7f, Paint().apply { color = 0xFF2B9B64.toInt() })
        canvas.drawCircle(x(track.last()), y(track.last()), 7f, Paint().apply { color = 0xFFD93838.toInt() })
    }

    private fun drawPhoto(canvas: Canvas, path: String?, rect: RectF) {
        // Asks the decoder for twice the rectangle size in pixels, which keeps photos sharp when
        // the PDF is zoomed.
        val bitmap = decodeSampled(path, (rect.width() * 2).toInt(), (rect.height() * 2).toInt())
        // A missing or undecodable photo is replaced by a grey rounded box with a centred caption.
        if (bitmap == null) {
            canvas.drawRoundRect(rect, 10f, 10f, Paint().apply { color = Color.rgb(230, 237, 240) })
            canvas.drawText("Brak zdjęcia", rect.centerX(), rect.centerY(), Paint().apply { color = Color.GRAY; textSize = 11f; textAlign = Paint.Align.CENTER })
            return
        }
        drawBitmapCover(canvas, bitmap, rect)
        // Each photo is decoded per call and freed right after drawing, so only one full photo
        // bitmap is held at a time.
        bitmap.recycle()
    }

    /**
     * Scales the bitmap to fit entirely inside rect, keeping its aspect ratio and centring it.
     * Unused bands stay as they were.
     */
    private fun drawBitmapFit(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
        val source = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
        val target = rect.width() / rect.height().coerceAtLeast(1f)
        // Example: a 1200×760 snapshot (ratio ≈1.58) in a 511×430 box (ratio ≈1.19) is wider, so
        // it is drawn 511×323.6 with about 53 px above and below.
        val dst = if (source > target) { val h = rect.width() / source; RectF(rect.left, rect.top + (rect.height() - h) / 2, rect.right, rect.top + (rect.height() - h) / 2 + h) } else { val w = rect.height() * source; RectF(rect.left + (rect.width() - w) / 2, rect.top, rect.left + (rect.width() - w) / 2 + w, rect.bottom) }
        canvas.drawBitmap(bitmap, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    /**
     * Callers use this name, and it currently draws with the same fit logic.
     */
    private fun drawBitmapCover(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
        drawBitmapFit(canvas, bitmap, rect)
    }

    /**
     * Returns null for a blank path, a missing or empty file, or bytes the decoder cannot read as
     * an image.
     */
    private fun decodeSampled(path: String?, targetWidth: Int, targetHeight: Int): Bitmap? {
        if (path.isNullOrBlank()) return null
        val file = File(path)
        if (!file.isFile || file.length() <= 0L) return null
        // The first pass reads only the dimensions, with no pixel memory. A file that is not an
        // image leaves the sizes non-positive.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the power-of-two sample size until both sides are within twice the target. For
        // example, a 4000×3000 photo with target 1190×1684 (limits 2380×3368) gets a sample size
        // of 2, giving 2000×1500.
        while (bounds.outWidth / sample > targetWidth * 2 || bounds.outHeight / sample > targetHeight * 2) sample *= 2
        // runCatching turns any throwable during the full decode, including an out-of-memory
        // error, into null.
        return runCatching { BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }) }.getOrNull()
    }

    private fun paint(color: Int, textSize: Float, bold: Boolean = false): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; this.textSize = textSize; typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL) }

    /**
     * Breaks text into lines no wider than maxWidth, keeping the existing line breaks. Runs of
     * whitespace collapse to single spaces.
     */
    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        // A blank input gives one empty line, so callers that count lines still reserve space for
        // it.
        if (text.isBlank()) return listOf("")
        val result = mutableListOf<String>()
        text.lines().forEach { line ->
            var current = ""
            line.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.forEach { word ->
                val candidate = if (current.isBlank()) word else "$current $word"
                // When the next word does not fit, the current line is emitted. A word wider than
                // maxWidth alone is cut into pieces by breakText, at least one character each, so
                // the loop always ends.
                if (paint.measureText(candidate) <= maxWidth) current = candidate else { if (current.isNotBlank()) result += current; if (paint.measureText(word) <= maxWidth) current = word else { var rest = word; while (rest.isNotEmpty()) { val count = paint.breakText(rest, true, maxWidth, null).coerceAtLeast(1); result += rest.take(count); rest = rest.drop(count) }; current = "" } }
            }
            if (current.isNotBlank()) result += current
        }
        // Keeps the one-line minimum when every source line was blank.
        return result.ifEmpty { listOf("") }
    }

    private data class PhotoDescriptor(val path: String, val caption: String, val timestamp: Long)
    /**
     * One entry of the PDF timeline: epoch milliseconds, a title, and a detail line that may be
     * empty.
     */
    internal data class Timeline(val time: Long, val title: String, val detail: String)

    /**
     * The cover, summary and main map open every template. The sections that follow depend on the
     * template, and the disclaimer notice closes the document.
     */
    private fun writePdfFile(
        file: File,
        details: VoyageDetails,
        fullTrackMap: Bitmap?,
        template: ExportTemplate,
        settings: UiSettings,
        stageMaps: Map<Long, Bitmap?>
    ) {
        /**
         * use() calls close(), which finishes the last page and writes the document to disk, after
         * all drawing is done.
         */
        PdfReport(file).use { report ->

            drawCover(report, details)
            drawSummary(report, details)
            drawMainMap(report, details, fullTrackMap)
            when (template) {
                ExportTemplate.SUMMARY -> {
                    drawStagesTable(report, details)
                    // SUMMARY forces includeAllPhotosInPdf off and caps the selection at 8 photos. ALBUM
                    // forces it on with no cap. FULL keeps the user's own setting.
                    drawSelectedPhotos(report, details, settings.copy(includeAllPhotosInPdf = false), 8)
                }

                ExportTemplate.ALBUM -> {
                    drawStagesTable(report, details)
                    drawSelectedPhotos(report, details, settings.copy(includeAllPhotosInPdf = true), Int.MAX_VALUE)
                }

                // FULL is the only template that uses the stage snapshots, and the weather page
                // appears only when the user enabled weather charts.
                ExportTemplate.FULL -> {
                    drawBoat(report, details)
                    drawCrew(report, details)
                    drawStagesDetailed(report, details, stageMaps)
                    drawTimeline(report, details)
                    if (settings.includeWeatherChartsInPdf) drawWeather(report, details)
                    drawMob(report, details)
                    drawChecklist(report, details)
                    drawSelectedPhotos(report, details, settings, Int.MAX_VALUE)
                }
            }
            // Added at the end of the last content page. ensure moves it to a new page when fewer
            // than 90 points remain.
            report.notice(
                "Aplikacja jest prywatnym narzędziem pomocniczym. Raport, ślad GPS, pogoda, prowadzenie MOB i mapy nie zastępują oficjalnych map, locji, obserwacji, komunikatów służb ani wyposażenia wymaganego przepisami."
            )
        }
    }

    /**
     * The poster is a single page. Closing the report finishes it and writes the file.
     */
    private fun writePosterFile(file: File, details: VoyageDetails, bitmap: Bitmap?) {
        PdfReport(file).use { report -> report.posterPage(details, bitmap) }
    }

    /**
     * Bridges the snapshotter's callback API into a suspending call. The callbacks get the
     * continuation, and the ready callback also gets the data and this manager for decoration.
     */
    private suspend fun renderMapSnapshot(
        scope: CoroutineScope,
        track: List<TrackPoint>,
        events: List<VoyageEvent>,
        photos: List<EventPhoto>
    ): Bitmap? = suspendCancellableCoroutine { cont ->
        val bounds = mapBounds(track)
        // The snapshot is 1200×760 pixels at pixel ratio 1, with 44 px of padding around the
        // padded track bounds. Attribution is drawn into the image, the logo is not.
        val options = MapSnapshotter.Options(MAP_WIDTH, MAP_HEIGHT)
            .withStyle("https://tiles.openfreemap.org/styles/liberty")
            .withRegion(bounds)
            .withPadding(44, 44, 44, 44)
            .withPixelRatio(1f)
            .withAttribution(true)
            .withLogo(false)
        val snapshotter = MapSnapshotter(context, options)
        // Registered before start, so a cancellation, including the 18-second timeout in
        // renderMap, is passed to the handler along with the snapshotter.
        cont.invokeOnCancellation(RenderMapCancelHandler(scope, snapshotter))
        snapshotter.start(
            RenderMapReadyCallback(
                scope = scope,
                continuation = cont,
                manager = this,
                track = track,
                events = events,
                photos = photos
            ),
            RenderMapErrorCallback(cont)
        )
    }

    // Lays out report content on the current PDF page canvas; y is the vertical text cursor.
    private inner class PdfReport(private val output: File) : AutoCloseable {
        /**
         * y is the text baseline cursor in PDF points, starting at the 42-point margin. page and
         * canvas are null between a finished page and the next started one.
         */
        private val document = PdfDocument(); private var page: PdfDocument.Page? = null; private var canvas: Canvas? = null; private var pageNumber = 0; private var y = margin; private var pageTitle = ""
        /**
         * The shared paints are created once per report. Many methods still build one-off paints
         * for other sizes and colours.
         */
        private val titlePaint = paint(COLOR_DARK, 23f, true); private val headingPaint = paint(COLOR_DARK, 16f, true); private val bodyPaint = paint(Color.rgb(35, 45, 55), 10.5f); private val smallPaint = paint(Color.rgb(90, 100, 110), 8.4f); private val labelPaint = paint(Color.rgb(75, 86, 98), 8.6f, true); private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(218, 227, 232); strokeWidth = 1f }

        /**
         * The cover is a full-bleed page with no header. It stays open until the next
         * newContentPage finishes it.
         */
        fun coverPage(title: String, subtitle: String, date: String, photoPath: String?, boat: String, headline: String) {
            // With a photo, the image is drawn and darkened by a translucent overlay so the white
            // text stays legible. Without one, a dark fill with eight wave curves and the sail
            // mark is drawn.
            startPage(""); val currentCanvas = canvas ?: return; val cover = RectF(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat()); val photo = decodeSampled(photoPath, 1190, 1684); if (photo != null) { drawBitmapCover(currentCanvas, photo, cover); photo.recycle(); currentCanvas.drawRect(cover, Paint().apply { color = Color.argb(150, 3, 25, 42) }) } else { currentCanvas.drawColor(COLOR_DARK); val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(65, 98, 226, 231); style = Paint.Style.STROKE; strokeWidth = 5f }; repeat(8) { line -> val oy = 430f + line * 38f; currentCanvas.drawPath(Path().apply { moveTo(-30f, oy); cubicTo(140f, oy - 45f, 250f, oy + 45f, 420f, oy); cubicTo(520f, oy - 25f, 600f, oy + 20f, 680f, oy) }, wavePaint) }; drawSailMark(currentCanvas, 470f, 105f, 0.85f) }
            val whitePaint = paint(Color.WHITE, 31f, true); val accentPaint = paint(Color.rgb(125, 242, 244), 13f, true); val subtitlePaint = paint(Color.WHITE, 12f)
            // Up to three wrapped title lines are drawn, 37 points apart, starting at y=520. Any
            // further lines are dropped.
            currentCanvas.drawText("MÓJ REJS MAZURY", margin, 76f, accentPaint); wrap(title, whitePaint, contentWidth).take(3).forEachIndexed { index, line -> currentCanvas.drawText(line, margin, 520f + index * 37f, whitePaint) }
            currentCanvas.drawText(subtitle, margin, 645f, subtitlePaint); currentCanvas.drawText(date, margin, 668f, subtitlePaint); if (boat.isNotBlank()) currentCanvas.drawText(boat, margin, 696f, paint(Color.rgb(200, 235, 239), 11f, true))
            // The headline box spans the content width between y 728 and 785. The footer here uses
            // the cover colour.
            val box = RectF(margin, 728f, pageWidth - margin, 785f); currentCanvas.drawRoundRect(box, 15f, 15f, Paint().apply { color = Color.argb(205, 0, 126, 139) }); currentCanvas.drawText(headline, margin + 18f, 764f, paint(Color.WHITE, 19f, true)); footer(onCover = true)
        }

        /**
         * Finishes any open page, starts a new one with the header strip, and draws the page title
         * with a thick underline. It leaves y 34 points lower.
         */
        fun newContentPage(title: String) {
            finishCurrentPage(); startPage(title); val currentCanvas = canvas ?: return
            currentCanvas.drawText(title, margin, y, titlePaint)
            currentCanvas.drawLine(margin, y + 10f, pageWidth - margin, y + 10f, Paint(linePaint).apply { color = COLOR_PRIMARY; strokeWidth = 3f })
            y += 34f
        }

        /**
         * A bold line without the rule that section draws. ensure first moves to a new page if 32
         * points do not fit.
         */
        fun heading(text: String) {
            ensure(32f); canvas?.drawText(text, margin, y, headingPaint); y += 24f
        }

        /**
         * The rule ends at x=553, which is page width 595 minus the 42-point margin.
         */
        fun section(text: String) {
            ensure(34f)
            y += 6f
            canvas?.drawText(text, margin, y, headingPaint)
            canvas?.drawLine(margin, y + 7f, 553f, y + 7f, linePaint)
            y += 25f
        }

        /**
         * Each wrapped line checks the remaining space on its own, so a long paragraph can
         * continue onto following pages.
         */
        fun paragraph(text: String, small: Boolean = false, indent: Float = 0f) {
            val paint = if (small) smallPaint else bodyPaint
            val max = contentWidth - indent
            wrap(text, paint, max).forEach { line ->
                ensure(if (small) 13f else 16f)
                canvas?.drawText(line, margin + indent, y, paint)
                y += if (small) 12f else 14.5f
            }
        }

        /**
         * The dot sits left of the text at x=45. The wrap width 495 brings the text, which starts
         * at x=56, to x=551.
         */
        fun bullet(text: String) {
            ensure(18f)
            canvas?.drawCircle(45f, y - 3f, 2.3f, Paint().apply { color = COLOR_PRIMARY })
            wrap(text, bodyPaint, 495f).forEachIndexed { index, line ->
                if (index > 0) ensure(15f)
                canvas?.drawText(line, 56f, y, bodyPaint)
                y += 14.5f
            }
        }

        /**
         * The label sits at the left margin and the value is wrapped into a column from x=187, 366
         * points wide, so it ends at 553. A blank value prints a dash.
         */
        fun keyValue(label: String, value: String) {
            ensure(17f)
            canvas?.drawText(label, margin, y, labelPaint)
            wrap(value.ifBlank { "—" }, bodyPaint, 366f).forEachIndexed { index, line ->
                if (index > 0) ensure(15f)
                canvas?.drawText(line, 187f, y, bodyPaint)
                y += 14f
            }
            y += 2f
        }

        /**
         * Boxes are 238 points wide and the second column starts 255 points to the right. Each row
         * takes 42 points of box plus an 8-point gap.
         */
        fun twoColumnKeyValues(values: List<Pair<String, String>>) {
            values.chunked(2).forEach { pair ->
                ensure(50f)
                pair.forEachIndexed { index, (key, value) ->
                    val x = margin + index * 255f
                    canvas?.drawRoundRect(RectF(x, y, x + 238f, y + 42f), 9f, 9f, Paint().apply { color = 0xFFF4F8F9.toInt() })
                    canvas?.drawText(key, x + 10f, y + 14f, labelPaint)
                    canvas?.drawText(value.ifBlank { "—" }.take(38), x + 10f, y + 31f, bodyPaint)
                }
                y += 50f
            }
        }

        /**
         * Lays values out three per row. Each box is (511 − 16) / 3 = 165 points wide with 8-point
         * gaps between boxes.
         */
        fun metricGrid(values: List<Pair<String, String>>) {
            values.chunked(3).forEach { row ->
                ensure(66f)
                row.forEachIndexed { index, (title, value) ->
                    val w = (contentWidth - 16f) / 3f
                    val x = margin + index * (w + 8f)
                    canvas?.drawRoundRect(RectF(x, y, x + w, y + 58f), 12f, 12f, Paint().apply { color = 0xFFEBF6F8.toInt() })
                    canvas?.drawText(title, x + 10f, y + 18f, labelPaint)
                    // Values longer than 17 characters drop from 15 pt to 11 pt, and any value is
                    // cut to 26 characters.
                    canvas?.drawText(value.take(26), x + 10f, y + 43f, paint(COLOR_DARK, if (value.length > 17) 11f else 15f, true))
                }
                y += 67f
            }
        }

        /**
         * Splits the content width evenly by the number of values. For example, three values get
         * about 170 points each, with no wrapping or truncation.
         */
        fun metricRow(values: List<Pair<String, String>>) {
            ensure(45f)
            val w = contentWidth / values.size
            values.forEachIndexed { index, (title, value) ->
                val x = margin + index * w
                canvas?.drawText(title, x, y, labelPaint)
                canvas?.drawText(value, x, y + 18f, paint(COLOR_DARK, 12f, true))
            }
            y += 42f
        }

        /**
         * The right text is cut to 77 characters and never wraps, so every row takes exactly 16
         * points.
         */
        fun compactRow(left: String, right: String) {
            ensure(17f)
            canvas?.drawText(left, margin, y, smallPaint)
            canvas?.drawText(right.take(77), 162f, y, bodyPaint)
            y += 16f
        }

        /**
         * Draws a tinted bar with a bold title (up to 68 characters) and an optional right-aligned
         * subtitle (up to 48 characters), then moves y down 39 points.
         */
        fun cardTitle(title: String, subtitle: String = "") {
            ensure(34f)
            canvas?.drawRoundRect(RectF(margin, y - 5f, 553f, y + 28f), 9f, 9f, Paint().apply { color = 0xFFF2F7F9.toInt() })
            canvas?.drawText(title.take(68), 53f, y + 10f, paint(COLOR_DARK, 11.5f, true))
            if (subtitle.isNotBlank()) {
                val p = Paint(smallPaint).apply { textAlign = Paint.Align.RIGHT }
                canvas?.drawText(subtitle.take(48), 542f, y + 10f, p)
            }
            y += 39f
        }

        fun timelineItem(time: String, title: String, detail: String) {
            // Details are limited to three wrapped lines. Each line adds 11 points to the 37-point
            // base, so two lines need 59 points.
            val detailLines = if (detail.isBlank()) emptyList() else wrap(detail, smallPaint, 406f).take(3)
            val needed = 37f + detailLines.size * 11f
            ensure(needed)
            val c = canvas ?: return
            // The vertical connector runs from just above the dot to near the bottom of the item,
            // so connectors of consecutive items join into one line.
            val top = y - 7f
            val bottom = y + needed - 9f
            c.drawLine(119f, top, 119f, bottom, Paint().apply { color = 0xFFC4D8DC.toInt(); strokeWidth = 2f })
            c.drawCircle(119f, y + 3f, 5f, Paint().apply { color = COLOR_PRIMARY })
            c.drawText(time.take(17), margin, y + 6f, smallPaint)
            c.drawText(title.take(70), 136f, y + 6f, paint(COLOR_DARK, 10.5f, true))
            detailLines.forEachIndexed { index, line ->
                c.drawText(line, 136f, y + 22f + index * 11f, smallPaint)
            }
            y += needed
        }

        /**
         * The severity picks the accent colour. The box holds a title line, up to six description
         * lines and a validity line.
         */
        fun alert(
            severity: AlertSeverity,
            title: String,
            description: String,
            validity: String
        ) {
            val color = when (severity) {
                AlertSeverity.RED -> DANGER
                AlertSeverity.ORANGE -> COLOR_WARNING
                AlertSeverity.YELLOW -> 0xFFB78300.toInt()
                AlertSeverity.INFO -> COLOR_PRIMARY
            }
            val lines = wrap(description, bodyPaint, 487f).take(6)
            // Example: three description lines give 58 + 39 = 97 points, of which the box uses 89.
            val height = 58f + lines.size * 13f
            ensure(height)
            val rect = RectF(margin, y, 553f, y + height - 8f)
            // The background is the accent colour at alpha 28, a light tint of it, with a solid
            // 6-point stripe on the left edge.
            canvas?.drawRoundRect(rect, 10f, 10f, Paint().apply { this.color = Color.argb(28, Color.red(color), Color.green(color), Color.blue(color)) })
            canvas?.drawRect(RectF(rect.left, rect.top, rect.left + 6f, rect.bottom), Paint().apply { this.color = color })
            canvas?.drawText("${severity.name} • ${title}".take(75), 58f, y + 21f, paint(color, 11f, true))
            lines.forEachIndexed { index, line ->
                canvas?.drawText(line, 58f, y + 39f + index * 13f, bodyPaint)
            }
            canvas?.drawText(validity.take(90), 58f, rect.bottom - 10f, smallPaint)
            y += height
        }

        fun checkItem(checked: Boolean, label: String) {
            ensure(23f)
            // The box spans x from 42 to 55 and sits 11 points above the baseline, so it lines up
            // with the label text.
            val box = RectF(margin, y - 11f, 55f, y + 2f)
            canvas?.drawRoundRect(box, 3f, 3f, Paint().apply { color = if (checked) SUCCESS else Color.WHITE; style = Paint.Style.FILL })
            canvas?.drawRoundRect(box, 3f, 3f, Paint().apply { color = if (checked) SUCCESS else 0xFF8C969E.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f })
            if (checked) canvas?.drawText("✓", 44f, y, paint(Color.WHITE, 10f, true))
            canvas?.drawText(label.take(90), 65f, y, bodyPaint)
            y += 22f
        }

        /**
         * Reserves the map height plus 32 points for the caption. Without a usable bitmap, the
         * schematic is drawn inside a 16-point inset.
         */
        fun map(bitmap: Bitmap?, track: List<TrackPoint>, caption: String, height: Float = 430f) {
            ensure(height + 32f)
            val rect = RectF(margin, y, 553f, y + height)
            // A recycled bitmap can no longer be drawn, so it is treated like a missing map.
            if (bitmap != null && !bitmap.isRecycled) {
                canvas?.drawBitmap(bitmap, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            } else {
                canvas?.drawRoundRect(rect, 12f, 12f, Paint().apply { color = 0xFFF2F7F9.toInt() })
                val c = canvas ?: return
                drawTrackSchematic(c, track, RectF(rect.left + 16f, rect.top + 16f, rect.right - 16f, rect.bottom - 16f))
                canvas?.drawText("MAPA BAZOWA NIEDOSTĘPNA — SCHEMAT GPS", rect.left + 15f, rect.top + 23f, paint(DANGER, 9f, true))
            }
            canvas?.drawRoundRect(rect, 12f, 12f, Paint().apply { color = 0xFFBECDD3.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f })
            // The caption is placed 15 points below the frame and printed in the small paint.
            y = rect.bottom + 15f
            paragraph(caption, small = true)
        }

        /**
         * Always draws a box of full content width with the photo fitted inside. The caption is
         * centred at x=297.5, half the page width.
         */
        fun photo(path: String?, height: Float, caption: String) {
            ensure(height + 32f)
            val rect = RectF(margin, y, 553f, y + height)
            val c = canvas ?: return
            drawPhoto(c, path, rect)
            y = rect.bottom + 14f
            if (caption.isNotBlank()) {
                val p = Paint(smallPaint).apply { textAlign = Paint.Align.CENTER }
                canvas?.drawText(caption.take(90), 297.5f, y, p)
                y += 17f
            }
        }

        /**
         * FOUR uses two columns like TWO but shorter cells, which fits about four photos per page.
         * ONE uses one tall photo per row.
         */
        fun photoGrid(photos: List<PhotoDescriptor>, layout: PhotoLayout) {
            val columns = when (layout) {
                PhotoLayout.ONE -> 1
                PhotoLayout.TWO, PhotoLayout.FOUR -> 2
            }
            val height = when (layout) {
                PhotoLayout.ONE -> 430f
                PhotoLayout.TWO -> 180f
                PhotoLayout.FOUR -> 122f
            }
            val gap = 12f
            // Example: two columns give (511 − 12) / 2 = 249.5 points per cell.
            val cell = (contentWidth - gap * (columns - 1)) / columns
            photos.chunked(columns).forEach { row ->
                ensure(height + 42f)
                row.forEachIndexed { index, photo ->
                    val x = margin + index * (cell + gap)
                    val rect = RectF(x, y, x + cell, y + height)
                    // Ends the whole grid if there is no canvas. Captions are wrapped to the cell
                    // width, limited to two lines and centred under the cell.
                    canvas?.let { drawPhoto(it, photo.path, rect) } ?: return
                    val captionLines = wrap(photo.caption, smallPaint, cell).take(2)
                    val p = Paint(smallPaint).apply { textAlign = Paint.Align.CENTER }
                    captionLines.forEachIndexed { lineIndex, caption ->
                        canvas?.drawText(caption, rect.centerX(), rect.bottom + 13f + lineIndex * 10f, p)
                    }
                }
                // Each row reserves 38 points below the photos for the two caption lines.
                y += height + 38f
            }
        }

        /**
         * Page numbers count every started page, the cover included. The header shows only when
         * the title is non-blank.
         */
        private fun startPage(title: String) {
            pageNumber++
            pageTitle = title
            page = document.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            )
            canvas = page?.canvas
            y = margin

            if (title.isNotBlank()) {
                canvas?.drawText(
                    "MÓJ REJS MAZURY",
                    margin,
                    24f,
                    paint(COLOR_PRIMARY, 7.8f, bold = true),
                )
                canvas?.drawText(title.take(70), 553f, 24f, Paint(smallPaint).apply {
                    textAlign = Paint.Align.RIGHT
                })
            }
        }

        /**
         * Plots wind and gust series against one shared axis, starting at zero, inside a fixed
         * 230-point panel.
         */
        fun weatherChart(data: List<WeatherSnapshot>) {
            ensure(250f)
            val chart = RectF(52f, y + 20f, 543f, y + 210f)
            canvas?.drawRoundRect(RectF(margin, y, 553f, y + 230f), 12f, 12f, Paint().apply {
                color = Color.rgb(246, 249, 250)
            })
            canvas?.drawText("Wiatr i porywy [kn]", 54f, y + 16f, labelPaint)
            // The axis top is the highest gust, or the wind speed where the gust is missing, but
            // never below 10 kn. For example, a peak of 20 gives gridline labels 0, 5, 10, 15 and
            // 20.
            val maxV = data.mapNotNull { it.windGustKn ?: it.windSpeedKn }.maxOrNull()?.coerceAtLeast(10.0) ?: 10.0
            for (i in 0..4) {
                val yy = chart.bottom - chart.height() * i / 4f
                canvas?.drawLine(chart.left, yy, chart.right, yy, Paint(linePaint).apply { color = Color.rgb(220, 229, 232) })
                canvas?.drawText(String.format(Locale.US, "%.0f", maxV * i / 4.0), margin, yy + 3f, smallPaint)
            }
            drawSeries(data, chart, maxV, { it.windSpeedKn }, COLOR_PRIMARY, 3f)
            drawSeries(data, chart, maxV, { it.windGustKn }, COLOR_WARNING, 3f)
            canvas?.drawText("— wiatr", chart.left, chart.bottom + 18f, paint(COLOR_PRIMARY, 8.5f, bold = true))
            canvas?.drawText("— porywy", chart.left + 75f, chart.bottom + 18f, paint(COLOR_WARNING, 8.5f, bold = true))
            y += 242f
        }

        // Draws one line series; snapshots without a value are skipped.
        private fun drawSeries(
            snapshots: List<WeatherSnapshot>,
            chart: RectF,
            maxValue: Double,
            select: (WeatherSnapshot) -> Double?,
            color: Int,
            stroke: Float,
        ) {
            val path = Path()
            var started = false
            snapshots.forEachIndexed { index, snapshot ->
                val value = select(snapshot) ?: return@forEachIndexed
                // Snapshots are spread evenly by index, not by time. With five snapshots, the
                // third sits at half the chart width. A skipped value leaves a straight segment
                // across the gap.
                val x = chart.left + if (snapshots.size <= 1) 0f else chart.width() * index / (snapshots.size - 1)
                // Values above maxValue would go above the chart top. Gusts set the axis, so only
                // a wind speed above its gust could do that.
                val yy = chart.bottom - (value / maxValue).toFloat() * chart.height()
                if (!started) {
                    path.moveTo(x, yy)
                    started = true
                } else {
                    path.lineTo(x, yy)
                }
            }
            canvas?.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                this.strokeWidth = stroke
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            })
        }

        fun notice(text: String) {
            // Always asks for 90 points, whatever the text length. The box height is 35 points
            // plus 12 per wrapped line.
            ensure(90f)
            val lines = wrap(text, smallPaint, 483f)
            val h = 35f + lines.size * 12f
            canvas?.drawRoundRect(RectF(margin, y, 553f, y + h), 10f, 10f, Paint().apply {
                color = Color.rgb(255, 247, 231)
            })
            canvas?.drawText("WAŻNE", 56f, y + 20f, paint(COLOR_WARNING, 9f, bold = true))
            lines.forEachIndexed { index, line ->
                canvas?.drawText(line, 56f, y + 38f + index * 12f, smallPaint)
            }
            y += h + 8f
        }

        fun spacer(value: Float) { y += value }

        /**
         * Starts its own page directly instead of through startPage, so there is no header strip.
         * pageTitle and y are left as they were.
         */
        fun posterPage(details: VoyageDetails, map: Bitmap?) {
            finishCurrentPage()
            // close() later finishes this page, which adds the standard footer at the bottom.
            pageNumber++
            page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
            val c = page?.canvas ?: return
            val voyage = details.voyage
            val stats = statistics(details)
            c.drawColor(COLOR_DARK)
            
            c.drawRect(RectF(20f, 20f, PAGE_WIDTH - 20f, PAGE_HEIGHT - 20f), Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                alpha = 20
                strokeWidth = 1.5f
                style = Paint.Style.STROKE
            })

            val titlePaint = paint(Color.WHITE, 34f, bold = true)
            c.drawText(voyage.title.uppercase(Locale.ROOT), 50f, 80f, titlePaint)
            c.drawText("MOJA MAZURSKA PRZYGODA", 50f, 110f, paint(COLOR_PRIMARY, 14f, bold = true))

            // The map area spans x from 50 to 545 and y from 135 to 520. The snapshot is fitted
            // inside and framed with a white stroke.
            val mapRect = RectF(50f, 135f, PAGE_WIDTH - 50f, 520f)
            if (map != null) {
                drawBitmapCover(c, map, mapRect)
            } else {
                c.drawRoundRect(mapRect, 10f, 10f, Paint().apply { color = Color.argb(40, 255, 255, 255) })
                drawTrackSchematic(c, details.track, mapRect)
            }
            c.drawRoundRect(mapRect, 10f, 10f, Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2.5f })

            var currentY = 565f
            val labelPaint = paint(COLOR_PRIMARY, 10f, bold = true)
            val valuePaint = paint(Color.WHITE, 12f)

            fun entry(label: String, value: String, x: Float, y: Float) {
                c.drawText(label.uppercase(Locale.ROOT), x, y, labelPaint)
                c.drawText(value, x, y + 22f, valuePaint)
            }

            entry("Termin", voyageDateRange(voyage), 50f, currentY)
            entry("Trasa", routeLabel(voyage).ifBlank { "Szlak Wielkich Jezior" }, 300f, currentY)
            currentY += 60f
            // Prints "name (model)" as one string. With no boat, a dash is printed.
            entry("Łódź", details.boat?.let { "${it.name} (${it.model})" } ?: "—", 50f, currentY)
            entry("Kapitan", voyage.captain.ifBlank { "—" }, 300f, currentY)
            currentY += 60f

            if (voyage.notes.isNotBlank()) {
                c.drawText("WSPOMNIENIA", 50f, currentY, labelPaint)
                // Notes are wrapped to the page width minus 100 and limited to five lines of 14
                // points.
                val lines = wrap(voyage.notes, paint(Color.WHITE, 10f), PAGE_WIDTH - 100f)
                lines.take(5).forEachIndexed { i, line ->
                    c.drawText(line, 50f, currentY + 20f + i * 14f, paint(Color.WHITE, 10f))
                }
                currentY += 100f
            }

            // The four statistics cells are (595 − 100) / 4 = 123.75 points wide. The labels and
            // values are centred in each cell.
            val statsWidth = (PAGE_WIDTH - 100f) / 4f
            // The row is fixed 110 points above the page bottom, whatever height the notes took.
            currentY = PAGE_HEIGHT - 110f
            // Draws one centred cell of the four-column statistics row.
            fun stat(label: String, value: String, index: Int) {
                val x = index * statsWidth + 50f
                c.drawText(label, statsWidth / 2f + x, currentY, Paint(smallPaint).apply { color = COLOR_PRIMARY; textAlign = Paint.Align.CENTER; textSize = 10f })
                c.drawText(value, statsWidth / 2f + x, currentY + 28f, paint(Color.WHITE, 18f, bold = true).apply { textAlign = Paint.Align.CENTER })
            }
            stat("DYSTANS", Formatters.distance(stats.distanceM), 0)
            stat("W RUCHU", Formatters.duration(stats.movingDurationMs), 1)
            stat("ŚLAD GPS", "${details.track.size} pkt", 2)
            // The poster counts only voyage photos, while statistics() also counts boat photos.
            stat("ZDJĘCIA", "${details.photos.size}", 3)

            drawSailMark(c, PAGE_WIDTH - 80f, PAGE_HEIGHT - 120f, 0.35f)
            c.drawText("MÓJ REJS MAZURY", PAGE_WIDTH - 50f, PAGE_HEIGHT - 50f, paint(COLOR_PRIMARY, 9f, bold = true).apply { textAlign = Paint.Align.RIGHT })
        }

        // Opens a new content page when there is no page yet or the requested space does not fit.
        private fun ensure(required: Float) {
            // Covers drawing calls made before any content page exists, such as after the cover
            // page has already been finished.
            if (page == null) {
                newContentPage("Dziennik rejsu")
            }
            // 796 is the lowest allowed baseline, 46 points above the 842-point page bottom. The
            // new page repeats the current title.
            if (y + required > 796f) {
                newContentPage(pageTitle.ifBlank { "Dziennik rejsu" })
            }
        }

        /**
         * Adds the footer only when a page is open, so calling this twice does not finish the same
         * page twice.
         */
        private fun finishCurrentPage() {
            page?.let { started ->
                footer(onCover = false)
                document.finishPage(started)
            }
            page = null
            canvas = null
        }

        /**
         * The centred footer carries the current page number 18 points above the bottom edge. On
         * the cover it is light, elsewhere grey.
         */
        private fun footer(onCover: Boolean) {
            val c = canvas ?: return
            val color = if (onCover) Color.argb(210, 255, 255, 255) else Color.rgb(105, 115, 124)
            c.drawText(
                "Mój Rejs Mazury • wygenerowano lokalnie • strona $pageNumber",
                PAGE_WIDTH / 2f,
                PAGE_HEIGHT - 18f,
                paint(color, 7.5f).apply { textAlign = Paint.Align.CENTER },
            )
        }

        @Throws(IOException::class)
        override fun close() {
            // The last open page must be finished before writeTo, since PdfDocument only writes
            // finished pages.
            finishCurrentPage()
            output.parentFile?.mkdirs()
            // The whole document is held in memory until this point and is written to disk in one
            // call.
            FileOutputStream(output).use { document.writeTo(it) }
            document.close()
        }
    }

    companion object {
        private const val NAVY = 0xFF061A2B.toInt()
        private const val TEAL = 0xFF00A7B5.toInt()
        private const val DANGER = 0xFFD93838.toInt()
        private const val SUCCESS = 0xFF2B9B64.toInt()
        private const val WARNING = 0xFFF28C28.toInt()
        private const val MARGIN = 42f
        private const val MAX_STAGE_MAPS = 20
        private const val MAP_WIDTH = 1200
        private const val MAP_HEIGHT = 760
        /**
         * Maximum time renderMap waits for a snapshot. After it, the map is treated as
         * unavailable.
         */
        private const val MAP_TIMEOUT_MS = 18_000L
        private const val pageWidth = 595
        private const val pageHeight = 842
        private const val margin = 42f
        /**
         * 595 − 2 × 42 = 511 points, the width shared by the wrapping and layout math in
         * PdfReport.
         */
        private const val contentWidth = pageWidth - margin * 2
        private val STAGE_COLORS = intArrayOf(
            0xFF007D8B.toInt(), 0xFFEF6C00.toInt(), 0xFF2E7D32.toInt(), 0xFF6A1B9A.toInt(),
            0xFF1565C0.toInt(), 0xFFC62828.toInt(), 0xFF00838F.toInt(), 0xFF558B2F.toInt()
        )
        private const val PAGE_WIDTH = 595
        private const val PAGE_HEIGHT = 842

        private const val COLOR_PRIMARY = 0xFF00A7B5.toInt()
        private const val COLOR_WARNING = 0xFFF28C28.toInt()
        private const val COLOR_DARK = 0xFF061A2B.toInt()
    }
}
