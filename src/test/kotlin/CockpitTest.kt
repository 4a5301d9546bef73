/*
 * Uses the cockpit, man-overboard, anchor alarm, emergency and weather screens through
 * MainActivity and checks the repository and state stores behind them. Robolectric only records
 * services that are started, so startSent builds and starts the recorded service, and deliver
 * hands later intents to an instance that is already running. GPS fixes are fed through the shadow
 * LocationManager with times measured from the test's start. A local weather server process runs
 * once for the whole class. Each test begins with permissions granted, GPS enabled and the
 * repository done loading.
 */
package pl.dorrivo.mojrejs

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pl.dorrivo.mojrejs.anchor.AnchorWatchService
import pl.dorrivo.mojrejs.data.repository.SailingRepository
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.mob.MobService
import pl.dorrivo.mojrejs.model.MobStatus
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.tracking.TrackingService

/** Cockpit, MOB, anchor, weather and emergency screens, used through MainActivity. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w320dp-h891dp") // wider, a dialog holding a text field never settles under Robolectric
class CockpitTest {
    companion object {
        private var server: Process? = null
        @BeforeClass @JvmStatic fun startServer() { server = startWeatherServer() }
        /**
         * Destroys the process and waits for it to exit, so the next class does not overlap with
         * it.
         */
        @AfterClass @JvmStatic fun stopServer() { server?.destroy(); server?.waitFor() }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<SailingApplication>()
    private val repo = app.container.sailingRepository
    /**
     * The shadow lets the tests enable providers, feed fixes and read the location requests the
     * app made.
     */
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Base time for every simulated fix.
     */
    private val t0 = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Granted before each test, so location and notification requests are not refused.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        locations.setProviderEnabled(GPS_PROVIDER, true)
        // The screens start only after the repository's first load has finished.
        idleUntil { !repo.state.value.loading }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Only nodes with the Tab role match, so the same label elsewhere on the screen is not
     * clicked.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    private fun scrollClick(text: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        click(text)
    }
    private fun place(name: String) {
        // The place dialog's text field is the first node that accepts text; it is filled and then
        // confirmed.
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        click("Potwierdź")
    }
    /**
     * idleUntil returns quietly at its deadline; the assert turns a timeout into a failure.
     */
    private fun await(done: () -> Boolean) = idleUntil(done).also { assertTrue(done()) }
    /**
     * Waits until at least one node with the text is on screen.
     */
    private fun shows(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The app's services are only recorded by Robolectric: start the one sent, or hand the next intent to a running one.
    private fun <S : Service> startSent(type: Class<S>): S = await { shadowOf(app).peekNextStartedService() != null }
        .let { Robolectric.buildService(type, shadowOf(app).nextStartedService).create().startCommand(0, 1).get() }
    /**
     * Passes the next recorded intent to the running service with start id 2.
     */
    private fun deliver(service: Service) = service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)

    private fun fix(metresNorth: Double, seconds: Int) = locations.simulateLocation(Location(GPS_PROVIDER).apply {
        // A degree of latitude is taken as 111,195 m, so fix(50.0, 10) lies 50 / 111195 ≈ 0.00045°
        // north of 54.0.
        latitude = 54.0 + metresNorth / 111_195.0; longitude = 21.7; accuracy = 5f; speed = 2f
        // Wall time is t0 plus the seconds. Elapsed realtime grows from a fixed base by the same
        // seconds in nanoseconds, so fixes 10 s apart differ by 10,000,000,000 ns.
        time = t0 + seconds * 1000L; elapsedRealtimeNanos = 1_000_000_000_000L + seconds * 1_000_000_000L
    })

    /**
     * Saves a voyage, starts it from Giżycko and records one sample at 54.0, 21.7, then returns
     * the voyage id. The emergency test expects these coordinates and ±4 m in the text it shares.
     */
    private fun underway(): Long = runBlocking {
        repo.saveVoyage(Voyage(title = "Mazury", plannedStart = 0L)).also {
            repo.startOrResumeVoyage(it, "Giżycko")
            repo.appendLocation(it, SailingRepository.LocationSample(t0, 54.0, 21.7, null, 2.0, 0.0, 4.0))
        }
    }

    @Test
    fun cockpitStartsMoorsAnchorsAndFinishesAVoyageWhileTheServiceRecordsFixes() {
        val id = runBlocking { repo.saveVoyage(Voyage(title = "Mazury", plannedStart = 0L)) }
        tab("Kokpit")
        // Start asks for a place; Giżycko becomes the start of the first stage.
        scrollClick("Start")
        place("Giżycko")
        val tracking = startSent(TrackingService::class.java)
        // Fixes are only recorded once the service has asked for GPS updates.
        await { locations.getLocationRequests(GPS_PROVIDER).isNotEmpty() }
        listOf(0.0, 50.0).forEachIndexed { i, north ->
            fix(north, i * 10)
            // Two fixes 10 s and 50 m apart; after each one the track grows by one point.
            await { runBlocking { repo.details(id)!!.track.size } == i + 1 }
        }
        assertEquals(VoyageStatus.UNDERWAY, repo.state.value.activeVoyage!!.status)

        scrollClick("Postój")
        place("Mikołajki")
        // Mooring sends a new intent to the tracking service, which is already running.
        deliver(tracking)
        await { runBlocking { repo.getVoyage(id)!!.status } == VoyageStatus.MOORED }
        // Mooring closes the single stage, from Giżycko to Mikołajki.
        assertEquals("Giżycko" to "Mikołajki", runBlocking { repo.details(id)!!.stages.single().let { it.startPlace to it.endPlace } })

        val anchorStore = app.container.anchorStateStore
        scrollClick("Alarm kotwiczny")
        click("Kotwicz")
        val anchor = startSent(AnchorWatchService::class.java)
        // The anchor watch starts with a 50 m radius.
        assertEquals(50.0, anchorStore.state.value.radiusM, 0.0)
        scrollClick("Wyłącz alarm kotwiczny")
        // Turning the alarm off reaches the running anchor service through its next intent.
        deliver(anchor)
        assertFalse(anchorStore.state.value.enabled)

        scrollClick("Zakończ rejs")
        click("Zakończ")
        place("Węgorzewo")
        // Finishing records another TrackingService start, which is built and run so the voyage
        // can reach FINISHED.
        startSent(TrackingService::class.java)
        await { runBlocking { repo.getVoyage(id)!!.status } == VoyageStatus.FINISHED }
        assertEquals("Węgorzewo", runBlocking { repo.getVoyage(id)!!.endPort })
    }

    @Test
    fun mobFromTheCockpitOpensTheMobScreenWherePersonRecoveredResolvesIt() {
        // A voyage is underway before the cockpit is opened.
        underway()
        tab("Kokpit")
        scrollClick("MOB")
        val mob = startSent(MobService::class.java)
        // The incident id is read right after the service has started.
        val incidentId = app.container.mobStateStore.state.value.incidentId
        shows("MOB AKTYWNY")
        click("OSOBA PODJĘTA")
        // Recovery takes two taps: the large button and then the confirmation.
        click("Osoba podjęta / zakończ")
        deliver(mob)
        await { !app.container.mobStateStore.state.value.active }
        assertEquals(MobStatus.RECOVERED, runBlocking { repo.getMob(incidentId)!!.status })
        // Once the incident is resolved the cockpit returns, offering "Postój".
        shows("Postój")
    }

    @Test
    fun emergencyScreenSharesTheLastPosition() {
        underway()
        tab("Kokpit")
        scrollClick("Pozycja alarmowa / 112")
        click("Wyślij pozycję poprzez wybrany kanał")
        // Sharing goes through a system chooser that wraps a SEND intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Pozycja: 54.000000, 21.700000; dokładność ±4 m"))
        // On a tablet with no dialer the 112 button says so instead of crashing.
        shadowOf(app).checkActivities(true)
        click("Otwórz wybieranie 112")
        assertEquals("Brak aplikacji do wybierania numeru. Zadzwoń pod 112 z innego telefonu.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun weatherRefreshShowsTheForecastFromTheServer() {
        tab("Pogoda")
        // The screen may show more than one refresh icon; the first is used.
        compose.onAllNodesWithContentDescription("Odśwież").onFirst().performClick()
        await { repo.state.value.forecast.isNotEmpty() }
        val first = repo.state.value.forecast.first()
        // The first forecast row, found by its formatted time, is scrolled into view.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(Formatters.time(first.forecastTime)))
        // Builds the expected wind line with the same formatters the screen uses.
        val wind = "${Formatters.wind(first.windSpeedKn)} ${GeoUtils.cardinalDirection(first.windDirectionDeg)} • porywy ${Formatters.wind(first.windGustKn)}"
        compose.onAllNodesWithText(wind).onFirst().assertExists()
    }
}
