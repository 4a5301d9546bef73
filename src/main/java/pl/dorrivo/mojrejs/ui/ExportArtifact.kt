/*
 * Maps an export type to the matching export manager call, passing UI settings only to the PDF and
 * voyage package builders.
 */
package pl.dorrivo.mojrejs.ui

import pl.dorrivo.mojrejs.export.ExportManager
import pl.dorrivo.mojrejs.model.UiSettings
import pl.dorrivo.mojrejs.model.VoyageDetails

internal suspend fun MainViewModel.exportArtifact(
    type: ExportType,
    details: VoyageDetails,
    ui: UiSettings,
): ExportManager.Artifact = when (type) {
    ExportType.PDF -> container.exportManager.createPdf(details, ui)
    ExportType.GPX -> container.exportManager.createGpx(details)
    ExportType.KML -> container.exportManager.createKml(details)
    ExportType.CSV -> container.exportManager.createCsv(details)
    ExportType.VOYAGE_ZIP -> container.exportManager.createVoyagePackage(details, ui)
    ExportType.POSTER_A3 -> container.exportManager.createPosterA3(details)
}
