/*
 * Launches MainActivity under the Compose test rule on a fixed-size screen and reaches each screen
 * as a user would, through the "Więcej" menu. Each test checks both what the screen shows and what
 * reached the repositories. open() and back() tap through the navigation. shows() polls the
 * semantics tree for a substring for up to five seconds, so it serves both as a wait and as an
 * assertion. The tests cover routing to every menu screen, a checklist item's add, tick and delete
 * cycle, and how safety thresholds and profiles are stored.
 */
package pl.dorrivo.mojrejs

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import pl.dorrivo.mojrejs.model.SafetyProfile
import pl.dorrivo.mojrejs.model.Voyage

/** Home, More and the screens it opens: each reached as the user reaches it, and what they store. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MenuScreensTest {
    /**
     * The rule launches MainActivity before each test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so the container is read from the activity that is live when the property is used.
     */
    private val container get() = (compose.activity.application as SailingApplication).container

    private fun open(label: String) {
        // Requiring a click action picks the menu button rather than any other node that shows the
        // same text.
        compose.onNode(hasText("Więcej") and hasClickAction()).performClick()
        compose.onNodeWithText(label).performClick()
    }

    private fun back() = compose.onNodeWithContentDescription("Wstecz").performClick()

    /**
     * waitUntil throws once 5_000 ms pass with no match, which fails the test.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun eachScreenOpensFromItsRoute() {
        // The empty home screen is the first thing shown when no voyage exists.
        shows("Brak rejsów")
        open("Mapy offline"); shows("Cały Szlak Wielkich Jezior"); back()
        open("Kopia zapasowa"); shows("Utwórz i udostępnij kopię"); back()
        open("Checklista"); shows("Lista ogólna"); back()
        open("O aplikacji"); shows("Wersja "); back()
        open("Ustawienia"); shows("Wygląd")
        // Settings is a lazy list, so the "O aplikacji" entry has to be scrolled into composition
        // before it can be clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("O aplikacji"))
        compose.onNodeWithText("O aplikacji").performClick(); shows("Wersja ")
    }

    @Test
    fun checklistItemIsAddedTickedAndDeleted() {
        // The voyage is saved straight into the repository. defaults records how many items were
        // seeded, so the counters below are built from it rather than from a fixed number.
        val voyageId = runBlocking { container.sailingRepository.saveVoyage(Voyage(title = "Śniardwy", plannedStart = 0L)) }
        fun stored() = runBlocking { container.sailingRepository.details(voyageId)!!.checklist }
        val defaults = stored().size
        open("Checklista"); shows("Śniardwy")
        compose.onNodeWithText("Nowa pozycja").performTextInput("Kamizelki")
        compose.onNodeWithContentDescription("Dodaj").performClick()
        shows("Wykonano 0 z ${defaults + 1}")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Kamizelki"))
        // The toggle sits in the same row as the label, so it is found as a sibling of the
        // "Kamizelki" text.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Kamizelki"))).performClick()
        shows("Wykonano 1 z ${defaults + 1}")
        // Reading the repository proves that the tick was persisted and not only drawn.
        assertTrue(stored().single { it.label == "Kamizelki" }.checked)
        compose.onNode(hasContentDescription("Usuń") and hasAnySibling(hasText("Kamizelki"))).performClick()
        shows("Wykonano 0 z $defaults")
        assertTrue(stored().none { it.label == "Kamizelki" })
    }

    @Test
    fun changedThresholdIsStoredAndAProfileAppliesItsThresholds() {
        val settings = container.settingsRepository.state
        open("Ustawienia")
        compose.onNodeWithText("Silny wiatr").performTextReplacement("18")
        compose.waitForIdle()
        // Typing a custom threshold both stores 18 and switches the profile to CUSTOM.
        assertEquals(18.0 to SafetyProfile.CUSTOM, settings.value.safety.let { it.strongWindKn to it.profile })
        compose.onNodeWithText("Profil").performClick()
        compose.onNodeWithText("Sportowy — wyższe progi").performClick()
        compose.waitForIdle()
        val safety = settings.value.safety
        // The SPORT preset, in this order: strong wind, gusts, heavy rain, poor visibility and
        // 3-hour pressure drop.
        assertEquals(listOf(25.0, 32.0, 9.0, 1.5, 7.0), listOf(safety.strongWindKn, safety.gustKn, safety.heavyRainMmH, safety.poorVisibilityKm, safety.pressureDropHpa3h))
        assertEquals(SafetyProfile.SPORT, safety.profile)
    }
}
