/*
 * Drives the boat list and editor through MainActivity under Robolectric, then checks the
 * repository and the photo files behind what the screen shows. Helpers scroll the first scrollable
 * container to a label before typing, and answer a content picker by writing cache files and
 * returning their URIs as the activity result. Saving waits until the save button has left the
 * screen. The first test adds, edits and deletes a boat with its photos, ending with no managed
 * files. The second calls the view model directly and cancels its scope from the save callback.
 */
package pl.dorrivo.mojrejs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.ui.MainViewModel

/** The boat list and editor as the user drives them from the home screen's boat action. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BoatScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Getters, so the activity is reached only while a test runs, after the rule has launched it;
     * the container is then the one the UI uses.
     */
    private val container get() = (compose.activity.application as SailingApplication).container
    private val repository get() = container.sailingRepository

    /** Answers the picker (GetContent or GetMultipleContents) that the last button launched with files [names]. */
    private fun pick(vararg names: String) {
        // Each file holds its own name as text, so a stored copy can be identified by reading it
        // back, e.g. a copy of "a.jpg" reads "a.jpg".
        val uris = names.map { Uri.fromFile(File(compose.activity.cacheDir, it).apply { writeText(it) }) }
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        // The result carries the first URI as data, which a single-file picker reads, and a
        // ClipData with every URI, so one helper answers both picker kinds.
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uris.first()).apply { clipData = clip })
    }

    /**
     * Fields below the fold are not in the tree until scrolled to, so the first node able to
     * scroll is scrolled until a node with the text exists.
     */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))

    private fun type(label: String, text: String) {
        scrollTo(label)
        // Replaces the whole field content in one step.
        compose.onNodeWithText(label).performTextReplacement(text)
    }

    /** Types [text] one key at a time, as the keyboard does. */
    private fun typeKeys(label: String, text: String) {
        scrollTo(label)
        // Each character is a separate input, so the field sees "1", "12", "12." and then "12.5"
        // in turn.
        text.forEach { compose.onNodeWithText(label).performTextInput(it.toString()) }
    }

    private fun save() {
        scrollTo("Zapisz")
        compose.onNodeWithText("Zapisz").performClick()
        // The editor has closed once no "Zapisz" node remains; waiting for that keeps the
        // repository reads that follow from running before the save lands.
        idleUntil { compose.onAllNodesWithText("Zapisz").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun boatIsAddedWithPhotosEditedAndDeleted() {
        compose.onNodeWithContentDescription("Łodzie").performClick()
        compose.onAllNodesWithText("Dodaj łódź").onFirst().performClick()
        scrollTo("Zapisz")
        // With no name typed yet, saving is refused.
        compose.onNodeWithText("Zapisz").assertIsNotEnabled()
        scrollTo("Wybierz zdjęcie")
        compose.onNodeWithText("Wybierz zdjęcie").performClick()
        pick("main.jpg")
        type("Nazwa łodzi *", "Zefir")
        typeKeys("Długość", "12.5")
        type("Zanurzenie", "1.2")
        save()

        // single() also fails the test unless exactly one boat was stored.
        val boat = repository.state.value.boats.single()
        assertEquals(listOf("Zefir", 12.5, 1.2), listOf(boat.name, boat.lengthM, boat.draftM))
        // The stored main photo is a copy whose text matches the picked file.
        assertEquals("main.jpg", File(boat.photoPath!!).readText())
        compose.onNodeWithContentDescription("Zefir").assertExists()

        compose.onNodeWithText("Zefir").performClick()
        compose.onNodeWithText("Dodaj zdjęcia").performClick()
        pick("a.jpg", "b.jpg")
        type("Nazwa łodzi *", "Zefir II")
        save()
        // Reads the gallery on the test thread, blocking until the repository answers.
        fun gallery() = runBlocking { repository.getBoatPhotos(boat.id) }
        assertEquals("Zefir II", repository.state.value.boats.single().name)
        // Gallery photos come back in the order they were picked.
        assertEquals(listOf("a.jpg", "b.jpg"), gallery().map { File(it.path).readText() })

        compose.onNodeWithText("Zefir II").performClick()
        // Waits for both gallery photos to show a delete button before removing the first.
        idleUntil { compose.onAllNodesWithContentDescription("Usuń zdjęcie").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithContentDescription("Usuń zdjęcie").onFirst().performClick()
        idleUntil { gallery().size == 1 }
        // The first "Usuń" is found by content description and the second by text, the button that
        // confirms the deletion.
        compose.onNodeWithContentDescription("Usuń").performClick()
        compose.onNodeWithText("Usuń").performClick()
        idleUntil { repository.state.value.boats.isEmpty() }
        compose.onNodeWithText("Nie dodano jeszcze żadnej łodzi.").assertExists()
        // Deleting the boat leaves no stored file behind, neither the main photo nor the remaining
        // gallery photo.
        assertTrue(container.photoStorage.listManagedFiles().isEmpty())
    }

    @Test
    fun boatSavedAsTheViewModelIsClearedKeepsItsPhotos() {
        // A separate view model, so cancelling its scope does not touch the one behind the
        // activity.
        val model = MainViewModel(compose.activity.application)
        val picked = Uri.fromFile(File(compose.activity.cacheDir, "main.jpg").apply { writeText("main.jpg") })
        // The app closes as the save completes: the view model's scope ends inside onDone.
        model.saveBoat(Boat(name = "Zefir"), picked, listOf(picked)) { model.viewModelScope.cancel() }
        // Waits until the view model's action is no longer busy.
        model.settle()
        val boat = repository.state.value.boats.single()
        assertTrue(File(boat.photoPath!!).isFile)
        // Both the main photo and the single gallery photo exist as files even though the scope
        // ended inside onDone.
        assertTrue(File(runBlocking { repository.getBoatPhotos(boat.id) }.single().path).isFile)
    }
}
