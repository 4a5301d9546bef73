package pl.dorrivo.mojrejs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.w3c.dom.Element
import pl.dorrivo.mojrejs.export.ExportManager
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.ChecklistItem
import pl.dorrivo.mojrejs.model.CrewMember
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.ExportTemplate
import pl.dorrivo.mojrejs.model.Stage
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.UiSettings
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.model.WeatherSnapshot

@RunWith(AppTestRunner::class)
@Config(application = android.app.Application::class)
class ExportManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val exports = ExportManager(context)
    private val t0 = 1_720_000_000_000L
    private val photo = File(context.filesDir, "photo.png").apply { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", this) }
    private val track = listOf(1L to 54.030, 1L to 54.035, 1L to 54.040, 2L to 54.050, 2L to 54.056).mapIndexed { i, (stage, lat) ->
        TrackPoint(i + 1L, 7, stage, t0 + i * 600_000L, lat, 21.76 + i * 0.004, 5.0, 2.5, 45.0, distanceFromPreviousM = 500.0)
    }
    private val details = VoyageDetails(
        voyage = Voyage(7, "Rejs testowy Mazury", t0, actualStart = t0, actualEnd = t0 + 7_200_000, boatId = 1, startPort = "Giżycko", endPort = "Mikołajki", totalDistanceM = 2500.0, movingDurationMs = 3_000_000),
        boat = Boat(1, "Zefir", "Antila 24"),
        stages = listOf(Stage(1, 7, 1, t0, t0 + 1_800_000, "Giżycko", "Sztynort"), Stage(2, 7, 2, t0 + 2_000_000, t0 + 7_200_000, "Sztynort", "Mikołajki")),
        track = track,
        events = listOf(VoyageEvent(1, 7, 1, EventType.NOTE, "Refowanie", "Wiatr 20 kn", t0 + 600_000, 54.035, 21.764)),
        photos = listOf(EventPhoto(1, 1, 7, photo.path, "Żagle", t0 + 600_000, 54.035, 21.764, isCover = true)),
        alerts = emptyList(),
        crewMembers = listOf(CrewMember(1, 7, "Jan Kowalski", "Bosman")),
        weatherHistory = listOf(WeatherSnapshot(t0, "open-meteo", 54.03, 21.76, 18.0, 12.0, 18.0, 270.0, 1013.0), WeatherSnapshot(t0 + 3_600_000, "open-meteo", 54.05, 21.78, 19.0, 14.0, 21.0, 280.0, 1012.0)),
        checklist = listOf(ChecklistItem(1, 7, label = "Kamizelki", checked = true)),
    )

    private fun pdfPages(file: File): Pair<Int, String> {
        val text = file.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        return Regex("/Type /Page\\b").findAll(text).count() to text
    }

    // runBlocking on the main (test) thread: the snapshot's Main.immediate hop then runs inline.
    @Test
    fun eachPdfTemplateWritesPagesWithTitleAndRenderedMap() = runBlocking {
        val pages = ExportTemplate.entries.associateWith { template ->
            val artifact = exports.createPdf(details, UiSettings(exportTemplate = template))
            assertEquals("application/pdf", artifact.mimeType)
            val (count, text) = pdfPages(artifact.file)
            assertTrue(text.contains("Rejs testowy Mazury"))
            assertTrue("map snapshot used", text.contains("OpenFreeMap"))
            count
        }
        assertTrue(pages.values.all { it >= 3 })
        // FULL adds boat, crew, stage, timeline, weather and checklist pages.
        assertTrue(pages.getValue(ExportTemplate.FULL) > pages.getValue(ExportTemplate.SUMMARY))
    }

    @Test
    fun posterIsOnePdfPage() = runBlocking {
        val (count, text) = pdfPages(exports.createPosterA3(details).file)
        assertEquals(1, count)
        assertTrue(text.contains("REJS TESTOWY MAZURY"))
    }

    @Test
    fun gpxKmlAndCsvHoldEveryTrackPoint() {
        val parser = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
        val gpx = parser.parse(exports.createGpx(details).file)
        assertEquals(2, gpx.getElementsByTagNameNS("*", "trkseg").length)
        val points = gpx.getElementsByTagNameNS("*", "trkpt")
        assertEquals(track.size, points.length)
        assertEquals(track.last().latitude, points.item(track.size - 1).attributes.getNamedItem("lat").nodeValue.toDouble(), 1e-9)

        val kml = parser.parse(exports.createKml(details).file)
        val lines = kml.getElementsByTagNameNS("*", "LineString")
        val coordinates = (0 until lines.length).flatMap { (lines.item(it) as Element).getElementsByTagNameNS("*", "coordinates").item(0).textContent.trim().split(Regex("\\s+")) }
        assertEquals(track.map { "${it.longitude},${it.latitude},0.0" }, coordinates)
        assertEquals(1, kml.getElementsByTagNameNS("*", "Point").length)

        val csv = exports.createCsv(details).file.readLines().filter { it.isNotBlank() }
        assertEquals(track.size + 1, csv.size)
        assertTrue(csv[4].startsWith("2;") && csv[4].contains(";54.0500000;21.7720000;"))
    }

    @Test
    fun voyagePackageZipsAllExportsAndPhotosAndCleansUp() = runBlocking {
        val artifact = exports.createVoyagePackage(details, UiSettings())
        assertEquals("application/zip", artifact.mimeType)
        val names = ZipFile(artifact.file).use { zip -> zip.entries().toList().map { it.name } }
        assertEquals(
            listOf("Dziennik-Rejs_testowy_Mazury.pdf", "track.gpx", "track.kml", "track.csv", "manifest.json", "photos/voyage-1-photo.png"),
            names
        )
        assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("voyage-package-") })
    }
}
