package pl.dorrivo.mojrejs

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pl.dorrivo.mojrejs.worker.WeatherSyncWorker

@RunWith(AppTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun applicationLoadsDataAndSchedulesWeatherSync() {
        val app = ApplicationProvider.getApplicationContext<SailingApplication>()
        // onCreate starts the repository's initialisation in the background
        runBlocking { withTimeout(10_000) { app.container.sailingRepository.state.first { !it.loading } } }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather-sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(WeatherSyncWorker::class.java.name in work.tags)
    }

    @Test
    fun launcherShowsTheHomeScreenWithItsBottomBar() {
        compose.onAllNodesWithText("Nowy rejs").onFirst().assertExists()
        compose.onNodeWithText("Rejsy").assertIsSelected()
        compose.onNodeWithText("Więcej").performClick()
        compose.onNodeWithText("Kopia zapasowa").assertExists()
    }
}
