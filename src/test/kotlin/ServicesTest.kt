/*
 * Runs the tracking, anchor-watch and MOB foreground services under Robolectric. GPS fixes are fed
 * through the shadow LocationManager, and notification actions are pressed by hand. A controller
 * or the view model sends a start intent, and startSent() builds the service from that intent.
 * simulate() advances elapsed realtime by ten seconds per fix and idles the main looper. await()
 * polls for up to ten seconds, because the services work off the main thread and post back. The
 * assertions read the repository, the state stores and the notifications posted under ids 1001,
 * 1002 and 1003.
 */
package pl.dorrivo.mojrejs

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pl.dorrivo.mojrejs.anchor.AnchorWatchController
import pl.dorrivo.mojrejs.anchor.AnchorWatchService
import pl.dorrivo.mojrejs.data.repository.SailingRepository
import pl.dorrivo.mojrejs.mob.MobService
import pl.dorrivo.mojrejs.model.MobStatus
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.tracking.TrackingController
import pl.dorrivo.mojrejs.tracking.TrackingService
import pl.dorrivo.mojrejs.ui.MainViewModel

@RunWith(AppTestRunner::class)
class ServicesTest {
    private val app = ApplicationProvider.getApplicationContext<SailingApplication>()
    private val container = app.container
    private val repo = container.sailingRepository
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Fix times are wall-clock offsets from this start, in milliseconds.
     */
    private val t0 = System.currentTimeMillis()
    /**
     * Starting elapsed realtime, which simulate() moves forward by 10_000_000_000 ns (ten seconds)
     * per fix.
     */
    private var elapsedNanos = 1_000_000_000_000L

    @Before
    fun setUp() {
        // Fine location and notification permissions plus an enabled GPS provider let the services
        // request updates and post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        locations.setProviderEnabled(GPS_PROVIDER, true)
        // The app's start loads the repository in the background; nothing else writes before it.
        runBlocking { repo.state.first { !it.loading } }
    }

    // Starts the service with the intent the controller sent, as the system would.
    private fun <S : Service> startSent(type: Class<S>): S =
        Robolectric.buildService(type, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

    // A notification button delivers its intent to the running service.
    private fun press(service: Service, notification: Notification, title: String) =
        service.onStartCommand(shadowOf(notification.actions.single { it.title == title }.actionIntent).savedIntent, 0, 2)

    // The services work on Dispatchers.IO and hop back through the main looper.
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // check() throws IllegalStateException("timed out") once the ten seconds have passed.
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun simulate(metresNorth: Double, at: Long, accuracy: Float = 5f, bearing: Float? = null) {
        elapsedNanos += 10_000_000_000L
        locations.simulateLocation(Location(GPS_PROVIDER).apply {
            // 111_195 m per degree of latitude converts metresNorth to a latitude offset; for
            // example, 50 m gives about 0.00045°. Every fix reports a speed of 2 m/s.
            latitude = 54.0 + metresNorth / 111_195.0; longitude = 21.7; this.accuracy = accuracy; speed = 2f
            // A bearing is set only when one is passed, so other fixes carry none.
            time = at; elapsedRealtimeNanos = elapsedNanos; bearing?.let { this.bearing = it }
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun trackingStoresFixesAndTheNotificationMoorsTheVoyage() {
        val voyageId = runBlocking { repo.saveVoyage(Voyage(title = "Mazury", plannedStart = 0L)) }
        TrackingController.start(app, voyageId, "Giżycko")
        val service = startSent(TrackingService::class.java)
        // Fixes are fed only after the service has registered its GPS request.
        await { locations.getLocationRequests(GPS_PROVIDER).isNotEmpty() }
        // Three fixes 0, 50 and 100 m north, ten seconds apart. Each must be stored before the
        // next is sent.
        listOf(0.0, 50.0, 100.0).forEachIndexed { i, north ->
            simulate(north, t0 + i * 10_000L)
            await { runBlocking { repo.details(voyageId)!!.track.size } == i + 1 }
        }
        val details = runBlocking { repo.details(voyageId)!! }
        assertEquals("Giżycko", details.stages.single().startPlace)
        assertEquals(100.0, details.voyage.totalDistanceM, 0.5)
        // For a fix with 5 m accuracy, the notification text eventually shows "GPS ±5 m".
        await { notifications.getNotification(1001)?.extras?.getString(Notification.EXTRA_TEXT)?.contains("GPS ±5 m") == true }
        val shown = notifications.getNotification(1001)
        assertEquals("tracking_v3", shown.channelId)
        assertEquals("Mazury", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        // The "Zacumuj" action moors the voyage, stops the service and removes its GPS request.
        press(service, shown, "Zacumuj")
        await { runBlocking { repo.getVoyage(voyageId)!!.status } == VoyageStatus.MOORED }
        await { shadowOf(service).isStoppedBySelf }
        assertTrue(locations.getLocationRequests(GPS_PROVIDER).isEmpty())
    }

    @Test
    fun anchorAlarmsOnlyAfterGraceAndThreeCertainBreachesAndTheNotificationStopsIt() {
        val store = container.anchorStateStore
        // Anchor at 54.0, 21.7 with a 30 m radius and a 60 s grace period.
        AnchorWatchController.start(app, 54.0, 21.7, 30.0, graceSeconds = 60)
        val service = startSent(AnchorWatchService::class.java)
        // Sends a fix the given metres north and asserts the consecutive-breach counter right
        // after it.
        fun fix(seconds: Int, metres: Double, accuracy: Float, breaches: Int) {
            simulate(metres, t0 + seconds * 1_000L, accuracy)
            assertEquals(breaches, store.state.value.consecutiveBreaches)
        }
        // At 10 s the 80 m fix is still inside the grace period, so it is not counted.
        fix(10, 80.0, 5f, 0) // within the grace period
        fix(70, 83.0, 5f, 1)
        fix(80, 86.0, 5f, 2)
        // An uncertain fix resets the counter, so the next two breaches at 100 s and 110 s only
        // bring it back to 2.
        fix(90, 45.0, 20f, 0) // 45 m measured ±20 m may be inside 30 m
        fix(100, 89.0, 5f, 1)
        fix(110, 92.0, 5f, 2)
        assertFalse(store.state.value.alarmActive)
        assertEquals("anchor_watch_v3", notifications.getNotification(1002).channelId)
        // The third consecutive certain breach raises the alarm and moves notification 1002 to the
        // alarm channel.
        fix(120, 95.0, 5f, 3)
        assertTrue(store.state.value.alarmActive)
        val alarm = notifications.getNotification(1002)
        assertEquals("anchor_alarm_v3", alarm.channelId)
        assertEquals("ALARM KOTWICZNY", alarm.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(0, alarm.flags and Notification.FLAG_ONLY_ALERT_ONCE) // the update to an alarm sounds

        // "Wyłącz" works without any await: the watch is disabled, the alarm cleared, notification
        // 1002 cancelled and the service stopped.
        press(service, alarm, "Wyłącz")
        assertFalse(store.state.value.enabled)
        assertFalse(store.state.value.alarmActive)
        assertNull(notifications.getNotification(1002))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun mobGuidesBackToTheLastFixAndRecoveredResolvesIt() {
        val voyageId = runBlocking {
            repo.saveVoyage(Voyage(title = "MOB", plannedStart = 0L)).also {
                repo.startOrResumeVoyage(it, "Mikołajki")
                // A voyage underway with one stored fix at 54.0, 21.7, which the MOB guidance
                // points back to.
                repo.appendLocation(it, SailingRepository.LocationSample(t0, 54.0, 21.7, null, 2.0, 0.0, 4.0))
            }
        }
        // The view model sends the MOB start intent off the main thread, so the test waits for it
        // to be queued.
        MainViewModel(app).startMob()
        await { shadowOf(app).peekNextStartedService() != null }
        val service = startSent(MobService::class.java)
        val incidentId = container.mobStateStore.state.value.incidentId
        assertEquals(voyageId, container.mobStateStore.state.value.voyageId)

        // A fix 111.195 m north (0.001°) heading north leaves the target due south at a bearing of
        // 180 and about 111.2 m. At the fix's 2 m/s that is 55.6 s, and 55 is expected.
        simulate(111.195, t0 + 5_000L, bearing = 0f)
        val state = container.mobStateStore.state.value
        assertEquals(111.2, state.distanceM!!, 0.5)
        assertEquals(180.0, state.bearingToTargetDeg!!, 0.01)
        assertEquals(55L, state.etaSeconds)
        val shown = notifications.getNotification(1003)
        // The notification shows the distance as whole metres, 111.
        assertEquals("111 m • kierunek 180°", shown.extras.getString(Notification.EXTRA_TEXT))

        // "Osoba podjęta" marks the incident RECOVERED, clears the active incident and stops the
        // service.
        press(service, shown, "Osoba podjęta")
        await { !container.mobStateStore.state.value.active }
        assertEquals(MobStatus.RECOVERED, runBlocking { repo.getMob(incidentId)!!.status })
        await { repo.state.value.activeMobIncident == null && shadowOf(service).isStoppedBySelf }
    }
}
