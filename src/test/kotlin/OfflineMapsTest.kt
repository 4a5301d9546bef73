package pl.dorrivo.mojrejs

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.dorrivo.mojrejs.data.map.OfflineMapRepository

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class OfflineMapsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repository = OfflineMapRepository(context)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun downloadingAPresetListsACompletePackOnce() {
        repository.download("wjm")
        idle()
        val pack = repository.state.value.packs.single()
        assertEquals("wjm", pack.presetKey)
        assertTrue(pack.complete)
        assertEquals(1f, pack.progress)
        // A new repository lists the stored pack, and the same preset is not downloaded twice.
        val again = OfflineMapRepository(context)
        assertEquals(pack, again.state.value.packs.single())
        again.download("wjm")
        assertEquals("Ten obszar jest już zapisany w telefonie.", again.state.value.message)
        assertEquals(1, again.state.value.packs.size)
    }

    @Test
    fun pauseStopsTheDownloadAndResumeCompletesIt() {
        repository.download("north")
        val id = repository.state.value.packs.single().id
        assertTrue(repository.state.value.packs.single().isDownloading)
        repository.pauseOrResume(id)
        idle()
        val paused = repository.state.value.packs.single()
        assertTrue(paused.paused)
        assertFalse(paused.complete)
        repository.pauseOrResume(id)
        idle()
        assertTrue(repository.state.value.packs.single().complete)
    }

    @Test
    fun deleteRemovesThePack() {
        repository.download("south")
        idle()
        repository.delete(repository.state.value.packs.single().id)
        assertTrue(repository.state.value.packs.isEmpty())
        assertEquals("Pakiet mapy został usunięty.", repository.state.value.message)
        assertTrue(OfflineMapRepository(context).state.value.packs.isEmpty())
    }
}
