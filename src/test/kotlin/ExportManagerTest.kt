/*
 * Builds one finished two-stage voyage through the real repository, then exports it through
 * MainViewModel in each format and inspects the file the app shares. JUnit creates a new instance
 * for each test, so every test gets its own voyage. The voyageId initializer must run before
 * details, which reads that voyage back. export() drives the view model and returns the shared
 * file, and pdfPages() checks the PDF header and counts page objects. The tests then match PDF
 * text, GPX and KML XML, CSV rows and ZIP entry names against the stored track and events.
 */
package pl.dorrivo.mojrejs

import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.w3c.dom.Element
import pl.dorrivo.mojrejs.data.repository.SailingRepository.LocationSample
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.CrewMember
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.ExportTemplate
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.ui.ExportType
import pl.dorrivo.mojrejs.ui.MainViewModel

@RunWith(AppTestRunner::class)
class ExportManagerTest {
    private val app = ApplicationProvider.getApplicationContext<SailingApplication>()
    private val repository = app.container.sailingRepository
    private val vm = MainViewModel(app)
    /**
     * Fixed base time in epoch milliseconds; the fixes below are spaced 600_000 ms (ten minutes)
     * after it.
     */
    private val t0 = 1_720_000_000_000L

    // A voyage of two stages (moored at Sztynort), with a noted event and its photo.
    private val voyageId = runBlocking {
        // An 8×6 PNG is written into the managed photo directory so that addEvent can attach it;
        // the ZIP test expects it back under photos/.
        val photo = File(app.container.photoStorage.managedDirectory(), "photo.png")
            .apply { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", this) }
        val boatId = repository.saveBoat(Boat(name = "Zefir", model = "Antila 24"))
        val id = repository.saveVoyage(
            Voyage(title = "Rejs testowy Mazury", plannedStart = t0, boatId = boatId, startPort = "Giżycko", endPort = "Mikołajki"),
            listOf(CrewMember(voyageId = 0, name = "Jan Kowalski", role = "Bosman")),
        )
        // Five fixes with index i. Fix 0 starts the voyage at Giżycko. Before fix 3 the voyage is
        // moored at Sztynort, and since 3 % 3 == 0 it is resumed there. Fixes 0–2 therefore form
        // stage one and fixes 3–4 stage two, which gives the two GPX track segments.
        listOf(54.030, 54.035, 54.040, 54.050, 54.056).forEachIndexed { i, lat ->
            if (i == 3) repository.moorVoyage(id, "Sztynort")
            if (i % 3 == 0) repository.startOrResumeVoyage(id, if (i == 0) "Giżycko" else "Sztynort")
            // Every append must be accepted, because later counts assume all five fixes are
            // stored; the longitude steps by 0.004 per index, so fix 3 lies at 21.772.
            assertTrue(repository.appendLocation(id, LocationSample(t0 + i * 600_000L, lat, 21.76 + i * 0.004, null, 2.5, 45.0, 5.0)))
        }
        repository.addEvent(VoyageEvent(voyageId = id, type = EventType.NOTE, title = "Refowanie", notes = "Wiatr 20 kn", occurredAt = t0 + 600_000, latitude = 54.035, longitude = 21.764), listOf(photo.path))
        // Completing at Mikołajki closes the second stage and finishes the voyage before any
        // export.
        repository.completeVoyage(id, "Mikołajki")
        id
    }
    /**
     * The !! makes construction fail at once if the voyage cannot be read back.
     */
    private val details = runBlocking { repository.details(voyageId)!! }

    /** Exports through the view model (the map snapshot hops to the main looper) and returns the shared file. */
    private fun export(type: ExportType): File {
        vm.export(voyageId, type)
        // The action state reached after settle must carry no error, or the test fails before it
        // looks for a file.
        assertNull(vm.settle().error)
        // The second element of sharedFile() is the exported file, and it must exist as a regular
        // file.
        return app.sharedFile().second.also { assertTrue(it.isFile) }
    }

    private fun pdfPages(file: File): Pair<Int, String> {
        // ISO-8859-1 maps each byte to exactly one char, so binary streams cannot break the read
        // and the ASCII markers stay searchable.
        val text = file.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        // The \b boundary keeps "/Type /Pages" (the page tree node) from being counted, so the
        // count is the number of page objects.
        return Regex("/Type /Page\\b").findAll(text).count() to text
    }

    @Test
    fun eachPdfTemplateWritesPagesWithTitleAndRenderedMap() {
        // For each template the settings are changed first, so the following export uses that
        // template; the result maps each template to its page count.
        val pages = ExportTemplate.entries.associateWith { template ->
            vm.updateSettings(vm.settings.value.let { it.copy(ui = it.ui.copy(exportTemplate = template)) })
            val (count, text) = pdfPages(export(ExportType.PDF))
            assertTrue(text.contains("Rejs testowy Mazury"))
            // The text "OpenFreeMap" in the PDF is taken as evidence that the rendered map
            // snapshot was embedded.
            assertTrue("map snapshot used", text.contains("OpenFreeMap"))
            count
        }
        assertTrue(pages.values.all { it >= 3 })
        // FULL adds boat, crew, stage, timeline, weather and checklist pages.
        assertTrue(pages.getValue(ExportTemplate.FULL) > pages.getValue(ExportTemplate.SUMMARY))
    }

    @Test
    fun posterIsOnePdfPage() {
        val (count, text) = pdfPages(export(ExportType.POSTER_A3))
        assertEquals(1, count)
        // The poster prints the voyage title in upper case.
        assertTrue(text.contains("REJS TESTOWY MAZURY"))
    }

    @Test
    fun gpxKmlAndCsvHoldEveryTrackPoint() {
        val track = details.track
        assertEquals(5, track.size)
        val parser = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
        val gpx = parser.parse(export(ExportType.GPX))
        // Two trkseg elements, one for each stage.
        assertEquals(2, gpx.getElementsByTagNameNS("*", "trkseg").length)
        val points = gpx.getElementsByTagNameNS("*", "trkpt")
        assertEquals(track.size, points.length)
        // The last trkpt latitude must equal the last stored latitude to within 1e-9, so no
        // precision is lost.
        assertEquals(track.last().latitude, points.item(track.size - 1).attributes.getNamedItem("lat").nodeValue.toDouble(), 1e-9)

        val kml = parser.parse(export(ExportType.KML))
        val lines = kml.getElementsByTagNameNS("*", "LineString")
        // Takes the first coordinates element of each LineString, splits it on whitespace and
        // joins all lines in order. The stage lines together must list every fix as "lon,lat,0.0".
        val coordinates = (0 until lines.length).flatMap { (lines.item(it) as Element).getElementsByTagNameNS("*", "coordinates").item(0).textContent.trim().split(Regex("\\s+")) }
        assertEquals(track.map { "${it.longitude},${it.latitude},0.0" }, coordinates)
        // One KML Point for each event that has a latitude; the voyage has a single such event.
        assertEquals(details.events.count { it.latitude != null }, kml.getElementsByTagNameNS("*", "Point").length)

        val csv = export(ExportType.CSV).readLines().filter { it.isNotBlank() }
        // A header plus one row per fix, after blank lines are dropped.
        assertEquals(track.size + 1, csv.size)
        // Row 4 is fix 3, the first fix of stage two. It must start with "2;" and carry 54.05 and
        // 21.76 + 3 × 0.004 = 21.772 at seven decimals.
        assertTrue(csv[4].startsWith("2;") && csv[4].contains(";54.0500000;21.7720000;"))
    }

    @Test
    fun voyagePackageZipsAllExportsAndPhotosAndCleansUp() {
        // Entry names in ZIP order, so the expected list also fixes the order of the entries.
        val names = ZipFile(export(ExportType.VOYAGE_ZIP)).use { zip -> zip.entries().toList().map { it.name } }
        assertEquals(
            listOf("Dziennik-Rejs_testowy_Mazury.pdf", "track.gpx", "track.kml", "track.csv", "manifest.json", "photos/voyage-1-photo.png"),
            names
        )
        // No voyage-package- item may remain in the cache directory after packaging. The !! covers
        // listFiles returning null.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("voyage-package-") })
    }
}
