package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import java.io.File
import pl.dorrivo.mojrejs.model.VoyageDetails

internal fun ExportManager.writePosterFile(file: File, details: VoyageDetails, bitmap: Bitmap) {
    // The poster is a single page. use closes the report even if drawing fails.
    PdfReport(file).use { report -> report.posterPage(details, bitmap) }
}
