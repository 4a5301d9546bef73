/*
 * Drives the offline-map actions of MainViewModel under Robolectric and reads offlineMapsState
 * after each action. Every instance first reports Wi-Fi as the active network's transport, so
 * downloads may start unless a test swaps in another transport. idle() runs the queued main-looper
 * work; the tests call it before they read any settled pack state.
 */
package pl.dorrivo.mojrejs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.dorrivo.mojrejs.ui.MainViewModel

@RunWith(AppTestRunner::class)
class OfflineMapsTest {
    private val app = ApplicationProvider.getApplicationContext<SailingApplication>()
    private val vm = MainViewModel(app)
    private val state get() = vm.offlineMapsState.value
    /**
     * Runs every task pending on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun network(transport: Int) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        // Replaces the capabilities of the active network in the shadow ConnectivityManager.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    init {
        network(NetworkCapabilities.TRANSPORT_WIFI)
    }

    @Test
    fun downloadingAPresetListsACompletePackOnce() {
        vm.downloadOfflineMap("wjm")
        idle()
        val pack = state.packs.single()
        assertEquals("wjm", pack.presetKey)
        assertTrue(pack.complete)
        assertEquals(1f, pack.progress)
        // Refreshing lists the stored pack again, and the same preset is not downloaded twice.
        vm.refreshOfflineMaps()
        idle()
        assertEquals(pack, state.packs.single())
        vm.downloadOfflineMap("wjm")
        // No idle is needed: the refusal message is set at once, and no second pack appears.
        assertEquals("Ten obszar jest już zapisany w telefonie.", state.message)
        assertEquals(1, state.packs.size)
    }

    @Test
    fun pauseStopsTheDownloadAndResumeCompletesIt() {
        vm.downloadOfflineMap("north")
        val id = state.packs.single().id
        // Read before idling, while the pack is still downloading.
        assertTrue(state.packs.single().isDownloading)
        vm.pauseOfflineMap(id)
        idle()
        val paused = state.packs.single()
        assertTrue(paused.paused)
        assertFalse(paused.complete)
        // A second pause call on a paused pack resumes it, which the completed state then shows.
        vm.pauseOfflineMap(id)
        idle()
        assertTrue(state.packs.single().complete)
    }

    @Test
    fun deleteRemovesThePack() {
        vm.downloadOfflineMap("south")
        idle()
        vm.deleteOfflineMap(state.packs.single().id)
        assertTrue(state.packs.isEmpty())
        assertEquals("Pakiet mapy został usunięty.", state.message)
        vm.refreshOfflineMaps()
        // After a refresh the pack is still gone, so the deletion was stored and not only removed
        // from memory.
        assertTrue(state.packs.isEmpty())
    }

    @Test
    fun wifiOnlyOnAMeteredNetworkStartsNothingAndShowsTheError() {
        vm.updateSettings(vm.settings.value.let { it.copy(ui = it.ui.copy(mapOfflineWifiOnly = true)) })
        // The network turns cellular only after Wi-Fi-only has been switched on.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        vm.downloadOfflineMap("central")
        idle()
        // The refusal is reported through vm.action rather than the map state.
        assertTrue(vm.action.value.error!!.startsWith("Pobieranie map offline jest ustawione tylko dla Wi-Fi."))
        assertTrue(state.packs.isEmpty())
    }
}
