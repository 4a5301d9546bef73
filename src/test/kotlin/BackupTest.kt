package pl.dorrivo.mojrejs

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import pl.dorrivo.mojrejs.files.BackupManager
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.MobIncident
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.ui.MainViewModel

@RunWith(AppTestRunner::class)
class BackupTest {
    private val app = ApplicationProvider.getApplicationContext<SailingApplication>()
    private val repository = app.container.sailingRepository
    private val vm = MainViewModel(app)
    private val voyageId = runBlocking {
        val photo = File(app.container.photoStorage.managedDirectory(), "foki.jpg").apply { writeText("foto") }
        repository.saveVoyage(Voyage(title = "Kopia", plannedStart = 0L)).also {
            repository.addEvent(VoyageEvent(voyageId = it, type = EventType.NOTE, title = "Foki"), listOf(photo.path))
        }
    }

    private fun setWifiOnly(on: Boolean) = vm.updateSettings(vm.settings.value.let { it.copy(ui = it.ui.copy(mapOfflineWifiOnly = on)) })

    // The archive is opened as a file:// URI: closing a provider's descriptor needs JDK internals here.
    private fun backup(): File {
        vm.createFullBackup()
        assertNull(vm.settle().error)
        return app.sharedFile().second
    }

    private fun restore(uri: Uri) = vm.restoreBackup(uri).let { vm.settle() }

    @Test
    fun backupIsInspectedAndRestoresVoyagePhotoAndSetting() = runBlocking {
        setWifiOnly(false)
        val uri = Uri.fromFile(backup())
        var inspection: Result<BackupManager.BackupInspection>? = null
        vm.inspectBackup(uri) { inspection = it }
        idleUntil { inspection != null }
        val info = inspection!!.getOrThrow()
        assertTrue(info.compatible)
        assertEquals(1 to 4, info.photoCount to info.databaseVersion)

        vm.deleteVoyage(voyageId)
        vm.settle()
        setWifiOnly(true)
        assertTrue(app.container.photoStorage.listManagedFiles().isEmpty())

        assertEquals("Przywrócono kopię z wersji 4.0.0-debug; zdjęcia: 1.", restore(uri).message)
        assertEquals("Kopia", vm.sailingState.value.voyages.single().title)
        assertEquals("foto", File(repository.details(voyageId)!!.photos.single().path).readText())
        assertEquals(false, vm.settings.value.ui.mapOfflineWifiOnly)
    }

    @Test
    fun restoreIsRefusedUnderwayDuringMobAndAtAnchor() = runBlocking {
        val uri = Uri.fromFile(backup())
        repository.startOrResumeVoyage(voyageId)
        assertEquals("Najpierw zacumuj albo zakończ aktywny rejs.", restore(uri).error)
        repository.moorVoyage(voyageId)
        app.container.mobStateStore.activate(MobIncident(1, voyageId, startedAt = 0L, targetLatitude = 54.0, targetLongitude = 21.7, targetAccuracyM = 5.0))
        assertEquals("Najpierw zakończ tryb MOB.", restore(uri).error)
        app.container.mobStateStore.clear()
        app.container.anchorStateStore.enable(54.0, 21.7, 40.0)
        assertEquals("Najpierw wyłącz alarm kotwiczny.", restore(uri).error)
    }

    @Test
    fun damagedArchiveIsRefusedAndTheDataStays() = runBlocking {
        val bytes = backup().readBytes()
        val damaged = File(app.cacheDir, "damaged.mrmz").apply { writeBytes(bytes.copyOf(bytes.size * 2 / 3)) }
        repository.saveVoyage(Voyage(title = "Nowy", plannedStart = 0L))
        setWifiOnly(false)

        assertNotNull(restore(Uri.fromFile(damaged)).error)
        assertEquals(setOf("Kopia", "Nowy"), vm.sailingState.value.voyages.map { it.title }.toSet())
        assertEquals("foto", File(repository.details(voyageId)!!.photos.single().path).readText())
        assertEquals(false, vm.settings.value.ui.mapOfflineWifiOnly)
    }
}
