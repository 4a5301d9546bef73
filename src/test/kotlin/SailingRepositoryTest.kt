/*
 * Exercises the app's real SailingRepository and photo storage under Robolectric. Before each test
 * it waits until the repository state has finished loading. The tests cover saving and validating
 * boats, voyages and waypoints, and seeding a checklist for a new voyage. They also cover the fix
 * filter in appendLocation and the distance, moving time and top speed it adds up, plus the status
 * rules around deleting a voyage. Finally they check the size limit on photo imports and that
 * deletes stay inside the managed directory.
 */
package pl.dorrivo.mojrejs

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import pl.dorrivo.mojrejs.data.repository.SailingRepository
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.model.Waypoint

@RunWith(AppTestRunner::class)
class SailingRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<SailingApplication>()
    private val repository = context.container.sailingRepository
    private val photoStorage = context.container.photoStorage

    // The app's start loads the repository in the background; nothing else writes before it.
    @Before
    fun awaitStart() = runBlocking { repository.state.first { !it.loading }; Unit }

    /**
     * Every fix lies on longitude 21.6, so distance depends on latitude alone. Accuracy defaults
     * to 5 and speed to 2.0, which later totals compare in m/s.
     */
    private fun fix(t: Long, lat: Double, accuracy: Double = 5.0, speed: Double? = 2.0) =
        SailingRepository.LocationSample(t, lat, 21.6, null, speed, null, accuracy)

    /**
     * Registers a content URI with the shadow resolver that yields `bytes` zero bytes; the URI
     * serves only as a lookup key.
     */
    private fun pickedPhoto(name: String, bytes: Int = 100): Uri = Uri.parse("content://pl.dorrivo.gallery/picked/$name").also {
        shadowOf(context.contentResolver).registerInputStream(it, ByteArrayInputStream(ByteArray(bytes)))
    }

    @Test
    fun savedBoatAndVoyageComeBackInStateAndANewVoyageGetsItsChecklist() = runBlocking {
        // The padded names check trimming: homePort comes back as "Giżycko".
        val boatId = repository.saveBoat(Boat(name = " Mazurek ", homePort = " Giżycko "))
        val voyageId = repository.saveVoyage(Voyage(title = "Wielkie jeziora", plannedStart = 1_000L, boatId = boatId))
        // The voyage editor lets a voyage go without a boat.
        repository.saveVoyage(Voyage(title = "Bez jachtu", plannedStart = 1_000L))
        val state = repository.state.value
        assertEquals("Giżycko", state.boats.single().homePort)
        assertEquals(setOf("Wielkie jeziora", "Bez jachtu"), state.voyages.map { it.title }.toSet())
        assertFalse(state.loading)

        val checklist = repository.getChecklist(voyageId)
        // A new voyage is seeded with seven checklist items, each tied to the voyage's boat.
        assertEquals(7, checklist.size)
        assertTrue(checklist.all { it.boatId == boatId })
        // Editing the voyage after its list was emptied does not seed it again.
        checklist.forEach { repository.deleteChecklistItem(it.id) }
        repository.saveVoyage(repository.getVoyage(voyageId)!!.copy(notes = "zmiana"))
        assertTrue(repository.getChecklist(voyageId).isEmpty())

        // A planned end before the planned start is rejected with IllegalArgumentException, and so
        // is a waypoint at latitude 91.
        val badDates = runCatching { repository.saveVoyage(Voyage(title = "X", plannedStart = 2_000L, plannedEnd = 1_000L)) }
        assertTrue(badDates.exceptionOrNull() is IllegalArgumentException)
        val badWaypoint = runCatching { repository.saveWaypoint(Waypoint(name = "Boja", latitude = 91.0, longitude = 21.0)) }
        assertTrue(badWaypoint.exceptionOrNull() is IllegalArgumentException)
        repository.saveWaypoint(Waypoint(name = "Boja", latitude = 54.0, longitude = 21.7))
        assertEquals("Boja", repository.state.value.globalWaypoints.single().name)
    }

    @Test
    fun appendedFixesFollowTheFilterAndAddDistance() = runBlocking {
        val voyageId = repository.saveVoyage(Voyage(title = "Ślad", plannedStart = 0L))
        // A fix for a voyage that has not started is refused.
        assertFalse(repository.appendLocation(voyageId, fix(0, 53.8)))
        repository.startOrResumeVoyage(voyageId, "Giżycko")
        // Baseline for counting how many times the track version is bumped.
        val version = repository.state.value.activeTrackVersion

        // The first fix has no bearing; it is stored with a finite one.
        assertTrue(repository.appendLocation(voyageId, fix(0, 53.8)))
        // The fix filter is checked case by case. Refused are a fix 0.5 s later about 11 m on, one
        // with accuracy 81, and one 10 s later about 333 m away. Accepted is one 60 s later,
        // 0.001° on.
        assertFalse(repository.appendLocation(voyageId, fix(500, 53.8001)))
        assertFalse(repository.appendLocation(voyageId, fix(10_000, 53.8001, accuracy = 81.0)))
        assertFalse(repository.appendLocation(voyageId, fix(10_000, 53.803)))
        assertTrue(repository.appendLocation(voyageId, fix(60_000, 53.801, speed = 3.5)))

        val voyage = repository.getVoyage(voyageId)!!
        // The two accepted fixes are 0.001° of latitude apart, about 111.2 m. Moving time comes
        // from their timestamps, 60_000 ms, and the top speed from the 3.5.
        assertEquals(111.2, voyage.totalDistanceM, 0.5)
        assertEquals(60_000L, voyage.movingDurationMs)
        assertEquals(3.5, voyage.maxSpeedMps, 1e-9)
        assertEquals(0.0, repository.details(voyageId)!!.track.first().bearingDeg, 0.0)
        // Only the two accepted fixes bumped the version; the refused fixes did not.
        assertEquals(version + 2, repository.state.value.activeTrackVersion)

        repository.moorVoyage(voyageId, "Mikołajki")
        // Once the voyage is moored, new fixes are refused.
        assertFalse(repository.appendLocation(voyageId, fix(120_000, 53.802)))
    }

    @Test
    fun deletingAVoyageIsRefusedUnderwayAndGivesBackItsPhotoPaths() = runBlocking {
        val voyageId = repository.saveVoyage(Voyage(title = "Zdjęcia", plannedStart = 0L))
        // Three photos are picked with a limit of 2, so exactly two are imported, each into the
        // managed directory.
        val paths = photoStorage.importAll((1..3).map { pickedPhoto("p$it") }, 2)
        assertEquals(2, paths.size)
        assertTrue(paths.all { File(it).parentFile == photoStorage.managedDirectory() })
        repository.addEvent(VoyageEvent(voyageId = voyageId, type = EventType.NOTE, title = "Foki"), paths)
        repository.startOrResumeVoyage(voyageId)

        // Deleting a voyage that is underway throws IllegalArgumentException.
        assertTrue(runCatching { repository.deleteVoyage(voyageId) }.exceptionOrNull() is IllegalArgumentException)
        repository.completeVoyage(voyageId, "Ruciane")
        assertEquals(VoyageStatus.FINISHED, repository.getVoyage(voyageId)!!.status)

        // As the view model does: the paths are read before the delete, the files removed after.
        val details = repository.details(voyageId)!!
        // The details were read before this delete, because afterwards details() returns null and
        // the photo paths could no longer be found.
        repository.deleteVoyage(voyageId)
        details.photos.forEach { photoStorage.delete(it.path) }
        // The photo paths kept by the voyage are exactly the imported ones, and their files are
        // gone after the deletes.
        assertEquals(paths.toSet(), details.photos.map { it.path }.toSet())
        assertTrue(paths.none { File(it).exists() })
        assertNull(repository.details(voyageId))
        assertTrue(repository.state.value.voyages.isEmpty())
    }

    @Test
    fun photoStorageRefusesOversizedPhotosAndLeavesForeignFiles() = runBlocking {
        // 1_048_577 bytes is one byte over 1_048_576, so the import is refused and nothing is left
        // in the managed directory.
        val tooBig = runCatching { photoStorage.importUri(pickedPhoto("big", 1_048_577), 1) }
        assertTrue(tooBig.exceptionOrNull() is IllegalArgumentException)
        assertTrue(photoStorage.listManagedFiles().isEmpty())

        val foreign = File(context.cacheDir, "cover.jpg").apply { writeText("x") }
        // A file outside the managed directory survives delete(), and a null path does not throw.
        photoStorage.delete(foreign.absolutePath)
        photoStorage.delete(null)
        assertTrue(foreign.exists())
    }
}
