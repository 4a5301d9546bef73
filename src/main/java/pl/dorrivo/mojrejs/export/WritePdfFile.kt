package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import java.io.File
import pl.dorrivo.mojrejs.model.ExportTemplate
import pl.dorrivo.mojrejs.model.UiSettings
import pl.dorrivo.mojrejs.model.VoyageDetails

internal fun ExportManager.writePdfFile(
    file: File,
    details: VoyageDetails,
    fullTrackMap: Bitmap?,
    template: ExportTemplate,
    settings: UiSettings,
    stageMaps: Map<Long, Bitmap?>
) {
    // use closes the report even when a draw step throws, so the file handle is never left open.
    PdfReport(file).use { report ->

        drawCover(report, details)
        drawSummary(report, details)
        drawMainMap(report, details, fullTrackMap)
        when (template) {
            ExportTemplate.SUMMARY -> {
                drawStagesTable(report, details)
                // SUMMARY forces showAllPhotos off and caps the selection at 8 photos. ALBUM
                // forces it on with no cap. FULL keeps the user's own setting.
                drawSelectedPhotos(report, details, settings.copy(showAllPhotos = false), 8)
            }

            ExportTemplate.ALBUM -> {
                drawStagesTable(report, details)
                drawSelectedPhotos(report, details, settings.copy(showAllPhotos = true), Int.MAX_VALUE)
            }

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
        // The notice is drawn after every template's sections, so it always comes last.
        report.notice(
            "Aplikacja jest prywatnym narzędziem pomocniczym. Raport, ślad GPS, pogoda, prowadzenie MOB i mapy nie zastępują oficjalnych map, locji, obserwacji, komunikatów służb ani wyposażenia wymaganego przepisami."
        )
    }
}
