/*
 * Robolectric Compose tests that drive MainActivity against the app's own repository, taken from
 * the application container. Each test seeds data through the repository with runBlocking, clicks
 * through the screens, then reads the stored result back through details. The waitFor, listed and
 * snackbarHides helpers cover the asynchronous steps: repository writes, lazy lists that load
 * late, and snackbars that cover the bottom of the screen. Photo picking is answered through
 * Robolectric's activity shadow, and the map is reached through the MapView found in the window's
 * view tree.
 */
package pl.dorrivo.mojrejs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.dorrivo.mojrejs.data.repository.SailingRepository.LocationSample
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.ui.MainViewModel

/**
 * The fixed screen size keeps list layouts and the need for scrolling the same on every run.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VoyageScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<SailingApplication>()
    private val repository = app.container.sailingRepository
    /**
     * Base time in epoch milliseconds; the seeded fixes fall at t0, t0 + 10 min and t0 + 20 min.
     */
    private val t0 = 1_720_000_000_000L

    @Before
    fun awaitStart() = runBlocking { withTimeout(10_000) { repository.state.first { !it.loading } }; Unit }

    /**
     * details is a suspend call; the !! fails the test if the voyage is gone.
     */
    private fun details(id: Long) = runBlocking { repository.details(id)!! }

    /** A finished voyage of three fixes, as the cockpit leaves it, opened from the home list. */
    private fun openStoredVoyage(): Long {
        // Seeds the voyage through the repository rather than the UI: saved, started, given three
        // fixes, then completed.
        val id = runBlocking {
            val id = repository.saveVoyage(Voyage(title = "Pętla Mamr", plannedStart = t0, startPort = "Węgorzewo"))
            repository.startOrResumeVoyage(id, "Węgorzewo")
            // The fixes run from 54.030 to 54.040 latitude, 10 minutes apart; the last one, at
            // 54.040, is the position that later asserts expect.
            listOf(54.030, 54.035, 54.040).forEachIndexed { i, lat ->
                repository.appendLocation(id, LocationSample(t0 + i * 600_000L, lat, 21.76 + i * 0.004, null, 2.5, 45.0, 5.0))
            }
            repository.completeVoyage(id, "Sztynort")
            id
        }
        // The title appears on the home list only after the repository's state emits the new
        // voyage.
        waitFor { shown("Pętla Mamr") }
        compose.onNodeWithText("Pętla Mamr").performClick()
        // The timeline tab's label shows that the voyage detail screen has opened.
        waitFor { shown("Oś czasu") }
        return id
    }

    /**
     * Looked up on each use; the provider returns the activity-scoped view model that the screens
     * themselves use.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    /**
     * Polls for up to 20 s, letting Compose settle before each check so that recomposition from
     * repository updates is seen.
     */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); done() }
    /**
     * Unlike assertExists, this returns false on zero matches instead of throwing, so it can be
     * used inside waitFor.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The node with [text] in the screen's lazy list, once loaded, scrolled into view. */
    private fun listed(text: String): SemanticsNodeInteraction {
        // performScrollToNode throws while the list has not yet loaded the item; runCatching turns
        // that into false so waitFor retries.
        waitFor { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess }
        return compose.onNodeWithText(text)
    }

    /** The last action's message, which covers the screen's foot, is left to time out as its user waits. */
    private fun snackbarHides() = waitFor {
        // Each poll moves the Compose clock on by 1 s, so the snackbar's timeout passes without
        // real waiting.
        compose.mainClock.advanceTimeBy(1_000)
        val action = viewModel.action.value
        // A node with a Dismiss action is taken as a snackbar still on screen; the helper finishes
        // only when none is left and the action state is idle and empty.
        !action.busy && action.message == null && action.error == null &&
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).fetchSemanticsNodes().isEmpty()
    }

    /** Answers the photo picker that the screen has just launched with one picked image. */
    private fun pickPhoto(name: String) {
        // The URI is only a key for the content resolver shadow below; nothing serves it.
        val uri = Uri.parse("content://pl.dorrivo.gallery/picked/$name")
        // The app copies the picked image from this URI, so it needs 64 bytes it can read.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64)))
        val activity = shadowOf(compose.activity)
        // Must come after the click that launched the picker; otherwise
        // nextStartedActivityForResult is null. The result carries the URI as the intent's data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun voyageCreatedInTheEditorShowsOnEachDetailTab() {
        // Saved before the editor opens, so its boat picker lists "Zefir".
        val boatId = runBlocking { repository.saveBoat(Boat(name = "Zefir", model = "Antila 24")) }
        compose.onAllNodesWithText("Nowy rejs").onFirst().performClick()
        compose.onNodeWithText("Wybierz zdjęcie").performClick()
        pickPhoto("cover")
        compose.onNodeWithText("Nazwa rejsu").performTextInput("Rejs na Śniardwy")
        // The boat field shows "Nie wybrano" while empty; clicking it opens the list where "Zefir"
        // is then picked.
        listed("Nie wybrano").performClick()
        compose.onNodeWithText("Zefir").performClick()
        listed("Port wypływania").performTextInput("Giżycko")
        compose.onNodeWithText("Port docelowy").performTextInput("Mikołajki")
        listed("Dodaj skompletowaną załogę").performClick()
        compose.onNodeWithText("Pełne Imię i Nazwisko").performTextInput("Jan Kowalski")
        compose.onNodeWithText("Potwierdź i dodaj").performClick()
        listed("Zapisz profil rejsu").performClick()

        waitFor { repository.state.value.voyages.isNotEmpty() && !viewModel.action.value.busy } // crew is written after the voyage
        // single() also asserts that the editor stored exactly one voyage.
        val stored = details(repository.state.value.voyages.single().id)
        assertEquals(boatId, stored.voyage.boatId)
        assertEquals(listOf("Jan Kowalski"), stored.crewMembers.map { it.name })
        assertEquals("Giżycko" to "Mikołajki", stored.voyage.startPort to stored.voyage.endPort)
        // The picked photo was copied into a file of the app's own, which the cover path points
        // at.
        assertTrue(File(stored.voyage.coverPhotoPath!!).isFile)
        // The editor gives way to the new voyage's detail, whose tabs open.
        waitFor { shown("Giżycko → Mikołajki") }
        // Scrolling to the boat's name checks that the detail lists the chosen boat.
        listed("Zefir")
        compose.onNodeWithText("Oś czasu").performClick()
        compose.onNodeWithText("Brak wpisów").assertExists()
        compose.onNodeWithText("Zdjęcia").performClick()
        compose.onNodeWithText("Liczba zdjęć: 0").assertExists()
        compose.onNodeWithText("Statystyki").performClick()
        compose.onNodeWithText("Punkty GPS").assertExists()
        // Back leads home: the editor left the back stack.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // The home list's title is on screen and the editor's field is gone.
        compose.onNodeWithText("Rejsy").assertExists()
        compose.onNodeWithText("Nazwa rejsu").assertDoesNotExist()
        // Deleting it from its detail leads back to the home list, without it.
        compose.onAllNodesWithText("Rejs na Śniardwy").onLast().performClick()
        // The icon with content description "Usuń" opens a confirmation; the button with the text
        // "Usuń" confirms it.
        compose.onNodeWithContentDescription("Usuń").performClick()
        compose.onNodeWithText("Usuń").performClick()
        // Waits both for the repository to drop the voyage and for the home list to be shown
        // again.
        waitFor { repository.state.value.voyages.isEmpty() && shown("Rejsy") }
        compose.onNodeWithText("Rejs na Śniardwy").assertDoesNotExist()
    }

    @Test
    fun eventWithAPhotoIsAddedEditedAndDeleted() {
        // Starts on the timeline of a voyage whose last fix is at 54.040.
        val id = openStoredVoyage()
        listed("Zdarzenie").performClick()
        compose.onNodeWithText("Tytuł").performTextInput("Refowanie")
        // "Dodaj" launches the photo picker, which pickPhoto answers right away.
        compose.onNodeWithText("Dodaj").performClick()
        pickPhoto("reef")
        listed("Zapisz zdarzenie").performClick()
        waitFor { shown("Oś czasu") } // back on the voyage
        assertEquals(54.040, details(id).events.single().latitude) // the last fix, by default
        // The event's single photo must exist as a file; its path is kept to check deletion at the
        // end.
        val photo = File(details(id).photos.single().path)
        assertTrue(photo.isFile)
        compose.onNodeWithText("Zdjęcia").performClick()
        compose.onNodeWithText("Liczba zdjęć: 1").assertExists()

        compose.onNodeWithText("Oś czasu").performClick()
        compose.onNodeWithText("Refowanie").performClick()
        waitFor { shown("Edycja zdarzenia") }
        // The caption field belongs to the photo shown in the event editor.
        listed("Podpis").performTextInput("Ref pod Sztynortem")
        // Each change below raises a message at the bottom of the screen; waiting for it to go
        // keeps the next click from landing on the snackbar.
        snackbarHides()
        compose.onNodeWithContentDescription("Zapisz podpis").performClick()
        waitFor { details(id).photos.single().caption == "Ref pod Sztynortem" }
        snackbarHides()
        compose.onNodeWithContentDescription("Ustaw jako okładkę").performClick()
        // Setting the cover makes the voyage point at the same file as the event's photo.
        waitFor { details(id).voyage.coverPhotoPath == photo.path }
        snackbarHides()
        // The title field still holds "Refowanie", so it is found by that text and its content
        // replaced.
        compose.onNodeWithText("Refowanie").performTextReplacement("Refowanie na dwa")
        listed("Zapisz zdarzenie").performClick()
        waitFor { shown("Oś czasu") }
        assertEquals("Refowanie na dwa", details(id).events.single().title)

        compose.onNodeWithText("Oś czasu").performClick()
        // The timeline shows the new title only after the edit has been stored and emitted.
        waitFor { shown("Refowanie na dwa") }
        compose.onNodeWithText("Refowanie na dwa").performClick()
        compose.onNodeWithContentDescription("Usuń").performClick()
        compose.onNodeWithText("Usuń").performClick()
        waitFor { shown("Oś czasu") }
        assertTrue(details(id).events.isEmpty())
        // Deleting the event also removes its photo file from disk.
        assertFalse(photo.exists())
    }

    @Test
    fun longPressOnTheMapAddsAWaypoint() {
        val id = openStoredVoyage()
        // The label sits inside a merged node, so it is matched in the unmerged tree.
        compose.onNodeWithText("Mapa rejsu", useUnmergedTree = true).performClick()
        compose.onNodeWithContentDescription("Śledź pozycję").assertExists()
        // A depth-first search of the view tree that returns the first MapView found.
        fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.mapView() }
        var map: MapLibreMap? = null
        // The callback hands over the MapLibreMap that the screen draws on.
        compose.activity.window.decorView.mapView()!!.getMapAsync { map = it }
        waitFor { map?.polylines?.isNotEmpty() == true } // the voyage's track is drawn
        // Run on the UI thread, as the map's listeners update the screen; the long press is
        // expected to be handled, so the test asserts true.
        compose.runOnUiThread { assertTrue(map!!.longClick(LatLng(54.05, 21.78))) }
        compose.onNodeWithText("Nazwa").performTextInput("Boja Sztynort")
        // The only toggleable node in the dialog is the active-target switch.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)).performClick() // active target
        compose.onNodeWithText("Zapisz").performClick()
        waitFor { details(id).waypoints.isNotEmpty() }
        val waypoint = details(id).waypoints.single()
        assertEquals("Boja Sztynort" to 54.05, waypoint.name to waypoint.latitude)
        // The open map shows each waypoint change at once: marker and target, cleared target, deletion.
        waitFor { shown("Cel: Boja Sztynort") && map!!.markers.any { it.title == "Cel: Boja Sztynort" } }
        // Follow off takes the course vector away and recentres on the boat once; a later pan stays.
        val lines = map!!.polylines.size
        compose.onNodeWithContentDescription("Śledź pozycję").performClick()
        waitFor { map!!.polylines.size == lines - 1 }
        // Recentred on the boat's last fix at 54.040.
        assertEquals(54.040, map!!.cameraPosition.target!!.latitude, 1e-9)
        // A manual pan to 54.2, which must survive the following changes.
        compose.runOnUiThread { map!!.setCameraPosition(CameraPosition(LatLng(54.2, 21.9), 12.0, 0.0, 0.0)); map!!.move() }
        snackbarHides()
        compose.onNodeWithText("Wyczyść").performClick()
        // After "Wyczyść" the marker keeps the waypoint but its title loses the "Cel: " prefix.
        waitFor { !shown("Cel: Boja Sztynort") && map!!.markers.any { it.title == "Boja Sztynort" } }
        // The camera stays where it was panned, since follow is off.
        assertEquals(54.2, map!!.cameraPosition.target!!.latitude, 1e-9)
        compose.onNodeWithContentDescription("Ustawienia mapy").performClick()
        compose.onNodeWithContentDescription("Usuń punkt").performClick()
        // Deleting from the map settings empties the list in the UI and in the repository.
        waitFor { shown("Brak zapisanych punktów.") }
        assertTrue(details(id).waypoints.isEmpty())
    }

    @Test
    fun exportFromTheDetailDialogSharesTheFile() {
        openStoredVoyage()
        compose.onNodeWithContentDescription("Eksport").performClick()
        compose.onNodeWithText("Ślad GPX").performClick()
        // The export runs asynchronously and ends by starting the share chooser.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val (_, file) = app.sharedFile()
        // One trkpt for each of the three seeded fixes.
        assertEquals(3, Regex("<trkpt ").findAll(file.readText()).count())
    }

    @Test
    fun replayAndAnimationOpenAndPlay() {
        openStoredVoyage()
        listed("Odtwórz statycznie").performClick()
        // The static replay opens at the first of the three fixes.
        waitFor { shown("Pozycja 1 / 3") }
        compose.onNodeWithText("Odtwórz").performClick()
        waitFor { shown("Pozycja 3 / 3") }
        compose.onNodeWithContentDescription("Wstecz").performClick()

        listed("Animacja").performClick()
        val progress = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        // Waits until the animation's progress bar reaches 1, meaning it has played through.
        waitFor { progress.fetchSemanticsNodes().any { it.config[SemanticsProperties.ProgressBarRangeInfo].current == 1f } }
        // Played through, the play button under the map (the one clickable without a button role) plays it again.
        compose.mainClock.autoAdvance = false
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)).performClick()
        compose.mainClock.advanceTimeBy(2_000)
        // 2 s after play is pressed again, the progress is back below 1, so playback restarted
        // from the beginning.
        assertTrue(progress.fetchSemanticsNodes().single().config[SemanticsProperties.ProgressBarRangeInfo].current < 1f)
        // Restored so that waitFor and the clicks that follow move time on again.
        compose.mainClock.autoAdvance = true
        compose.onNodeWithContentDescription("Udostępnij mapę").performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The map is shared as a PDF; under Robolectric the bytes come from ShadowPdfDocument,
        // read as ISO-8859-1 as it writes them.
        assertTrue(app.sharedFile().second.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
    }
}
