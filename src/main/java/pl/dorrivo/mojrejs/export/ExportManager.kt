package pl.dorrivo.mojrejs.export

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipOutputStream
import pl.dorrivo.mojrejs.model.UiSettings
import pl.dorrivo.mojrejs.model.VoyageDetails

// Writes the PDF, poster, GPX, KML, CSV and ZIP voyage exports.
class ExportManager(private val context: Context) {

    suspend fun createPdf(details: VoyageDetails, ui: UiSettings): Artifact {
        val output = outputFile(details, "pdf")
        createPdfFile(output, details, ui)
        return Artifact(output, "dziennik PDF", "application/pdf")
    }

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

    fun createCsv(details: VoyageDetails): Artifact {
        val output = outputFile(details, "csv")
        output.writeText(buildCsv(details), Charsets.UTF_8)
        return Artifact(output, "dane CSV", "text/csv")
    }

    suspend fun createPosterA3(details: VoyageDetails): Artifact {
        val output = outputFile(details, "pdf")
        createPosterFile(output, details)
        return Artifact(output, "plakat rejsu", "application/pdf")
    }

    // Builds the export files in a temporary cache directory, zips them together with any existing
    // photos, then removes the directory.
    suspend fun createVoyagePackage(details: VoyageDetails, ui: UiSettings): Artifact {
        val output = outputFile(details, "zip")
        // The voyage id plus System.nanoTime() gives each export its own directory, so repeated or
        // overlapping exports of one voyage never share or delete each other's temporary files.
        val tempDir = File(context.cacheDir, "voyage-package-${details.voyage.id}-${System.nanoTime()}")
            .apply { mkdirs() }
        try {
            val pdf = File(tempDir, "Dziennik-${safeName(details.voyage.title)}.pdf")
            createPdfFile(pdf, details, ui)
            val gpx = File(tempDir, "track.gpx").apply { writeText(buildGpx(details), Charsets.UTF_8) }
            val kml = File(tempDir, "track.kml").apply { writeText(buildKml(details), Charsets.UTF_8) }
            val csv = File(tempDir, "track.csv").apply { writeText(buildCsv(details), Charsets.UTF_8) }
            val manifest = File(tempDir, "manifest.json")
            manifest.writeText(buildManifest(details).toString(2), Charsets.UTF_8)

            ZipOutputStream(BufferedOutputStream(FileOutputStream(output))).use { zip ->
                listOf(pdf, gpx, kml, csv, manifest).forEach { file -> zip.addFile(file, file.name) }
                // Photos are optional. Entries are added only for paths that point to an existing
                // regular file, and missing ones are skipped silently.
                details.voyage.coverPhotoPath?.let { path ->
                    File(path).takeIf { it.isFile }?.let { zip.addFile(it, "photos/voyage-cover-${it.name}") }
                }
                details.boat?.photoPath?.let { path ->
                    File(path).takeIf { it.isFile }?.let { zip.addFile(it, "photos/boat-primary-${it.name}") }
                }
                // The role prefix and 1-based index keep entry names unique when different photos
                // share a file name, e.g. "photos/boat-2-img.jpg".
                details.boatPhotos.forEachIndexed { index, photo ->
                    File(photo.path).takeIf { it.isFile }?.let { zip.addFile(it, "photos/boat-${index + 1}-${it.name}") }
                }
                details.photos.forEachIndexed { index, photo ->
                    File(photo.path).takeIf { it.isFile }?.let { zip.addFile(it, "photos/voyage-${index + 1}-${it.name}") }
                }
            }
        } finally {
            // This runs even when building the PDF or zipping fails, so the cache never keeps
            // partial exports. The ZIP at output lies outside tempDir and is not removed here.
            tempDir.deleteRecursively()
        }
        return Artifact(output, "pakiet rejsu ZIP", "application/zip")
    }

    companion object {
        /**
         * 0xFF... literals exceed Int.MAX_VALUE and are typed as Long, so toInt() is needed to get
         * the signed ARGB Int.
         */
        private const val NAVY = 0xFF061A2B.toInt()
        private const val TEAL = 0xFF00A7B5.toInt()
        private const val DANGER = 0xFFD93838.toInt()
        private const val SUCCESS = 0xFF2B9B64.toInt()
        private const val WARNING = 0xFFF28C28.toInt()
        private val STAGE_COLORS = intArrayOf(0xFF00A7B5.toInt(), 0xFF305CBE.toInt(), 0xFF8F4ABC.toInt(), 0xFFF28C28.toInt(), 0xFF2B9B64.toInt(), 0xFFB4465A.toInt())
        private const val PAGE_WIDTH = 595
        private const val PAGE_HEIGHT = 842
        private const val MARGIN = 42f
        private const val MAX_STAGE_MAPS = 20
        private const val MAP_WIDTH = 1200
        private const val MAP_HEIGHT = 760
        /**
         * This is 18 seconds.
         */
        private const val MAP_TIMEOUT_MS = 18_000L
    }
}
