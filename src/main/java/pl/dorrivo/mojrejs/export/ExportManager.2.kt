package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.ExportTemplate
import pl.dorrivo.mojrejs.model.UiSettings
import pl.dorrivo.mojrejs.model.VoyageDetails

class ExportManager {

    private suspend fun createPdfFile(file: File, details: VoyageDetails, ui: UiSettings) {
        val template = ui.exportTemplate
        // With no track there is no map bitmap; drawMainMap then prints the note that the map
        // background was unavailable.
        val mainMap = if (details.track.isNotEmpty()) renderMap(details.track, details.events, details.photos) else null
        // Separate stage maps are rendered for at most the first 20 stages.
        val stageMaps = if (template == ExportTemplate.FULL && ui.includeStageMapsInPdf) {
            details.stages.take(20).associate { stage ->
                val points = details.track.filter { it.stageId == stage.id }
                // A photo counts for a stage only through its event; photos whose event is not
                // found are left out of every stage map.
                stage.id to if (points.isEmpty()) null else renderMap(
                    points,
                    details.events.filter { it.stageId == stage.id },
                    details.photos.filter { photo -> details.events.firstOrNull { it.id == photo.eventId }?.stageId == stage.id }
                )
            }
        } else emptyMap()
        // Only writing the file runs on the IO dispatcher; the maps above are rendered earlier, in
        // the caller's context.
        withContext(Dispatchers.IO) {
            PdfReport(file).use { report ->
                drawCover(report, details)
                drawSummary(report, details)
                drawMainMap(report, details, mainMap)
                // Any template other than FULL gets only the cover, summary and main map pages.
                if (template == ExportTemplate.FULL) {
                    drawOrganizer(report, details)
                    drawEvents(report, details)
                    drawAppendices(report, details, ui.includeWeatherInPdf)
                    drawStages(report, details, stageMaps)
                    drawPhotoAppendix(report, context, details)
                }
            }
        }
        // Bitmaps are recycled only after the report is closed, because the drawing steps read
        // them until then.
        mainMap?.recycle()
        // Stages without track points map to null, so those entries are skipped here.
        stageMaps.values.filterNotNull().forEach(Bitmap::recycle)
    }

    private fun drawCover(report: PdfReport, details: VoyageDetails) {
        // Cover photo is taken from the first non-null source in this order: voyage, cover-marked
        // photo, boat photo, first boat gallery photo.
        val coverPhoto = details.voyage.coverPhotoPath
            ?: details.photos.firstOrNull { it.isCover }?.path
            ?: details.boat?.photoPath
            ?: details.boatPhotos.firstOrNull()?.path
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
        report.keyValue("Łódź", details.boat?.let { boat -> "${boat.name}${boat.model.takeIf(String::isNotBlank)?.let { model -> " — $model" }.orEmpty()}" } ?: "—")
        report.keyValue("Załoga", crewLabel(details))
        report.keyValue("Cel rejsu", details.voyage.purpose.ifBlank { "—" })
        if (details.voyage.notes.isNotBlank()) {
            report.section("Opis i uwagi")
            report.paragraph(details.voyage.notes)
        }
        // Only the first weather entry is shown, and the section is skipped when the history is
        // empty.
        details.weatherHistory.firstOrNull()?.let { weather ->
            report.section("Warunki przy rozpoczęciu")
            report.keyValue("Temperatura", Formatters.temperature(weather.temperatureC))
            report.keyValue("Wiatr", "${Formatters.wind(weather.windSpeedKn)} ${GeoUtils.cardinalDirection(weather.windDirectionDeg)}; porywy ${Formatters.wind(weather.windGustKn)}")
            report.keyValue("Ciśnienie", weather.pressureHpa?.let { "%.0f hPa".format(Locale.getDefault(), it) } ?: "—")
        }
    }

    private fun drawMainMap(report: PdfReport, details: VoyageDetails, bitmap: Bitmap?) {
        report.newContentPage("Mapa całego rejsu")
        report.map(bitmap, details.track, "Pełny ślad GPS z etapami, punktami zdarzeń i miejscami wykonania zdjęć")
        report.spacer(8f)
        report.paragraph(
            if (bitmap == null) "Podkład mapowy nie był dostępny podczas eksportu. Pokazano schemat śladu GPS bez zastosowania nawigacyjnego."
            else "Podkład mapowy: OpenFreeMap / OpenStreetMap, renderowanie MapLibre. Trasa jest zapisem odbiornika GPS telefonu.",
            true
        )
        if (details.waypoints.isNotEmpty()) {
            report.section("Punkty trasy")
            // Sorting uses lowercase names, so the list order ignores letter case.
            details.waypoints.sortedBy { it.name.lowercase() }
                .forEach { waypoint ->
                    report.bullet("${waypoint.name} — ${coordinate(waypoint.latitude, waypoint.longitude)}${if (waypoint.isActiveTarget) " (aktywny cel)" else ""}")
                }
        }
    }

}
