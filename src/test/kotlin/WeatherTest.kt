/*
 * Tests the weather refresh and the background worker against a local weather server process. The
 * process is started once for the class and reached under the public URLs. HTTP PUTs to those URLs
 * set the warnings list the server returns and which paths fail with which status; setUp resets
 * both before each test. A refresh goes through a fresh MainViewModel while the main looper is
 * pumped until a message or error appears. The results are read from the repository's current
 * state.
 */
package pl.dorrivo.mojrejs

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import pl.dorrivo.mojrejs.model.AlertSeverity
import pl.dorrivo.mojrejs.model.AlertSource
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.ui.ActionState
import pl.dorrivo.mojrejs.ui.MainViewModel
import pl.dorrivo.mojrejs.worker.WeatherSyncWorker

/** The weather jobs against the stand-in servers (stubs/weather-server), reached under their real URLs. */
@RunWith(AppTestRunner::class)
class WeatherTest {
    companion object {
        /**
         * A PUT here replaces the warnings list the server returns.
         */
        private const val WARNINGS = "https://danepubliczne.imgw.pl/api/data/warningsmeteo"
        /**
         * A JSON map from request path to HTTP status; "{}" stops all injected failures.
         */
        private const val FAILURES = "https://api.open-meteo.com/_control/failures"
        private var server: Process? = null

        @BeforeClass @JvmStatic
        fun startServer() { server = startWeatherServer() }

        @AfterClass @JvmStatic
        fun stopServer() { server?.destroy(); server?.waitFor() }
    }

    private val app = ApplicationProvider.getApplicationContext<SailingApplication>()
    private val container = app.container
    /**
     * A getter, so each access reads the repository's latest state value.
     */
    private val state get() = container.sailingRepository.state.value

    @Before
    fun setUp() {
        runBlocking { withTimeout(10_000) { container.sailingRepository.state.first { !it.loading } } }
        // Clears failures and warnings left over from the previous test.
        put(FAILURES, "{}")
        put(WARNINGS, "[]")
    }

    /**
     * Fails the test with the status code if the server does not answer 200.
     */
    private fun put(url: String, body: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        check(connection.responseCode == 200) { "PUT $url: ${connection.responseCode}" }
        connection.disconnect()
    }

    private fun warning(id: String, teryt: String, degree: Int): String {
        // Times in the Europe/Warsaw zone relative to now: in force from 1 h ago to 12 h ahead and
        // published 2 h ago, so the warning is current whenever the test runs.
        val time = { hours: Long -> LocalDateTime.now(ZoneId.of("Europe/Warsaw")).plusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }
        return """{"id":"$id","nazwa_zdarzenia":"Silny wiatr","stopien":"$degree","prawdopodobienstwo":"80","obowiazuje_od":"${time(-1)}",
            "obowiazuje_do":"${time(12)}","opublikowano":"${time(-2)}","tresc":"Porywy do 70 km/h.","komentarz":"Brak","teryt":["$teryt"]}"""
    }

    /**
     * Unlike the top-level idleUntil, this one checks the condition before idling and fails after
     * 20 s instead of returning quietly.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun refreshWeather(): ActionState {
        // A new view model on each call, so its action state starts empty and the wait below sees
        // only this refresh.
        val viewModel = MainViewModel(app)
        viewModel.refreshWeather()
        idleUntil("refreshWeather") { viewModel.action.value.let { it.message != null || it.error != null } }
        return viewModel.action.value
    }

    @Test
    fun refreshStoresCurrentWeatherForecastAndOnlyMazuryWarnings() {
        // Two warnings for different teryt codes; only the one with id "gizycko" is expected to be
        // kept.
        put(WARNINGS, "[${warning("gizycko", "2806", 2)}, ${warning("warszawa", "1465", 3)}]")
        assertEquals("Pogoda została zaktualizowana.", refreshWeather().message)
        val weather = state.latestWeather!!
        // Weather is stored at 53.87° latitude, the position used when no voyage has one.
        assertEquals(53.87, weather.latitude, 0.0)
        // the stand-in's wind at 53.87° is 10.6–16 kn (19.6–29.6 km/h): the knots asked for
        assertTrue(weather.windSpeedKn!! in 10.5..16.1 && weather.temperatureC != null && weather.pressureHpa != null)
        assertTrue(weather.sunriseAt!! < weather.sunsetAt!!)
        assertEquals(12, state.forecast.size)
        // Twelve hourly entries: 11 hours from the first to the last.
        assertEquals(11 * 3_600_000L, state.forecast.last().forecastTime - state.forecast.first().forecastTime)
        // no forecast alert under the default thresholds; the Warsaw warning is dropped
        val alert = state.alerts.single()
        assertEquals("imgw-gizycko" to AlertSource.IMGW, alert.id to alert.source)
        // Degree 2 in the warning gives ORANGE.
        assertEquals(AlertSeverity.ORANGE, alert.severity)
        // The description is the warning's text followed by a probability line built from its
        // "80".
        assertEquals("Porywy do 70 km/h.\nPrawdopodobieństwo: 80%.", alert.description)
    }

    @Test
    fun windOverThresholdGivesAForecastAlertANotificationAndOneSpokenWarning() {
        // Without this permission no notification would be posted to check.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 8 kn is below the server's lowest wind of about 10.6 kn, so the forecast raises wind
        // alerts and speaks them.
        container.settingsRepository.updateSafety(container.settingsRepository.state.value.safety.copy(strongWindKn = 8.0, spokenAlerts = true))
        refreshWeather()
        val wind = state.alerts
        assertTrue(wind.isNotEmpty() && wind.all { it.source == AlertSource.FORECAST && it.id.startsWith("forecast-wind-") })
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1100)
        assertEquals("Silny wiatr", notification.extras.getString("android.title"))
        // the engine's start, which Robolectric leaves to the test
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Robolectric never calls the init listener itself, so the test reports a successful
        // engine start.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(shadowOf(tts).lastSpokenText.startsWith("Uwaga. Silny wiatr."))

        refreshWeather()
        // After the second refresh the alert is marked as announced.
        assertTrue(state.alerts.first().announced)
        // The second refresh reuses the same speech engine rather than creating a new one.
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun warningsServerFailingKeepsTheForecastAndForecastServerFailingShowsTheError() {
        put(FAILURES, """{"/api/data/warningsmeteo": 503}""")
        // A 503 from the warnings endpoint still counts as a successful refresh, with the forecast
        // stored.
        assertEquals("Pogoda została zaktualizowana.", refreshWeather().message)
        assertEquals(12, state.forecast.size)

        put(FAILURES, """{"/v1/forecast": 500}""")
        val action = refreshWeather()
        // A forecast failure surfaces as an error that names the HTTP status, with no success
        // message.
        assertTrue(action.error!!.contains("HTTP 500"))
        assertNull(action.message)
    }

    @Test
    fun workerStoresWeatherAtTheVoyagePositionAndSkipsAMooredVoyageUnlessWatched() {
        // WorkManager keeps the first test's application for the whole sandbox: give it this one
        val work = Class.forName("androidx.work.impl.WorkManagerImplExtKt").getMethod("createWorkManager", Context::class.java, Configuration::class.java)
            .invoke(null, app, Configuration.Builder().build()) as WorkManagerImpl
        // Makes WorkManager.getInstance return this instance, bound to the current application.
        WorkManagerImpl.setDelegate(work)
        fun runWorker() {
            val request = OneTimeWorkRequest.Builder(WeatherSyncWorker::class.java).build()
            work.enqueue(request)
            // Runs the worker once and waits until it reports SUCCEEDED; a failed run ends in the
            // 20 s timeout.
            idleUntil("worker") { work.getWorkInfoById(request.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        }
        val safety = container.settingsRepository.state.value.safety
        container.settingsRepository.updateSafety(safety.copy(monitorWhileMoored = false))
        // A moored voyage with a last known position, which the worker uses for its request.
        runBlocking { container.sailingRepository.saveVoyage(Voyage(title = "Sztynort", plannedStart = 0, status = VoyageStatus.MOORED, lastLatitude = 54.13, lastLongitude = 21.68)) }
        runWorker()
        // With moored monitoring off, the worker succeeds without storing any weather.
        assertNull(state.latestWeather)

        container.settingsRepository.updateSafety(safety.copy(monitorWhileMoored = true))
        runWorker()
        // With monitoring on, the weather is fetched at the voyage's last position.
        assertEquals(54.13 to 21.68, state.latestWeather!!.let { it.latitude to it.longitude })
        assertEquals(12, state.forecast.size)
    }
}
