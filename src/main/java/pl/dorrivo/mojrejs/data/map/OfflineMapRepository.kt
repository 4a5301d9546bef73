/*
 * Manages offline map packs through the MapLibre OfflineManager and publishes their list, a busy
 * flag and a user message as one observable state. Each public action first finds or creates an
 * OfflineRegion through an asynchronous manager callback. It then attaches an observer whose
 * status and error events are merged into the shared state by region id. Pack identity and display
 * name come from JSON metadata stored with each region, and that metadata ties a pack to one
 * preset through its presetKey. The state is only ever replaced with a new copy, never changed in
 * place.
 */
package pl.dorrivo.mojrejs.data.map

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

class OfflineMapRepository(private val context: Context) {
    private val manager = OfflineManager.getInstance(context)
    /**
     * Starts busy because init lists stored regions at once; the listing or its error then
     * replaces the state with busy cleared.
     */
    private val mutableState = MutableStateFlow(OfflineMapsState(busy = true))
    val state: StateFlow<OfflineMapsState> = mutableState.asStateFlow()

    /**
     * Fixed download areas in degrees; download looks them up by key and writes the key into the
     * region metadata so a repeat download can be detected.
     */
    val presets: List<OfflineMapPreset> = listOf(
        OfflineMapPreset(
            key = "wjm",
            name = "Cały Szlak Wielkich Jezior",
            description = "Mapa przeglądowa WJM do poziomu szczegółowości odpowiedniego na szlaku.",
            north = 54.35,
            east = 22.22,
            south = 53.37,
            west = 20.72,
            minZoom = 6.0,
            maxZoom = 14.0
        ),
        OfflineMapPreset(
            key = "north",
            name = "Północne Mazury",
            description = "Mamry, Święcajty, Dargin, Kisajno, Giżycko i okolice.",
            north = 54.36,
            east = 22.18,
            south = 53.94,
            west = 20.93,
            minZoom = 8.0,
            maxZoom = 15.0
        ),
        OfflineMapPreset(
            key = "central",
            name = "Centralne Mazury",
            description = "Niegocin, Jagodne, Tałty, Mikołajki i jeziora sąsiednie.",
            north = 54.06,
            east = 22.06,
            south = 53.68,
            west = 21.22,
            minZoom = 8.0,
            maxZoom = 15.0
        ),
        OfflineMapPreset(
            key = "south",
            name = "Południowe Mazury",
            description = "Śniardwy, Bełdany, Nidzkie, Ruciane-Nida i Pisz.",
            north = 53.86,
            east = 21.94,
            south = 53.35,
            west = 20.73,
            minZoom = 8.0,
            maxZoom = 15.0
        )
    )

    init {
        // A failure to raise the tile limit is ignored; the default limit then applies.
        runCatching { manager.setOfflineMapboxTileCountLimit(150_000L) }
        // Loads packs already stored on the device so the state reflects them right after
        // construction.
        refresh()
    }

    /**
     * An empty or null array yields the default empty state. Otherwise each region's metadata
     * becomes a pack, and its progress is filled in later as status arrives.
     */
    fun refresh() {
        mutableState.value = mutableState.value.copy(busy = true, message = null)
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                val regions = offlineRegions.orEmpty()
                if (regions.isEmpty()) {
                    // Replaces the whole state, which also drops any earlier message and clears
                    // busy.
                    mutableState.value = OfflineMapsState()
                    return
                }
                // Packs hold only metadata at this point; counts and flags are added by
                // updateStatus.
                mutableState.value = OfflineMapsState(packs = regions.map { it.metadata() })
                regions.forEach(::observeAndRefreshStatus)
            }

            override fun onError(error: String) {
                // On failure the pack list is emptied and only the error text remains.
                mutableState.value = OfflineMapsState(message = error)
            }
        })
    }

    /**
     * An unknown key returns without any state change. A preset already present in packs only sets
     * a message. Otherwise a tile pyramid region is created and set active at once.
     */
    fun download(presetKey: String) {
        val preset = presets.firstOrNull { it.key == presetKey } ?: return
        if (state.value.packs.any { it.presetKey == preset.key }) {
            mutableState.value = state.value.copy(message = "Ten obszar jest już zapisany w telefonie.")
            return
        }

        mutableState.value = state.value.copy(busy = true, message = "Przygotowywanie pakietu ${preset.name}…")
        // Bounds go to LatLngBounds.from as north, east, south, west; for the north preset that is
        // 54.36, 22.18, 53.94, 20.93 with zoom 8 to 15, at the device's pixel density, and without
        // ideograph glyphs.
        val definition = OfflineTilePyramidRegionDefinition(
            "https://tiles.openfreemap.org/styles/liberty",
            LatLngBounds.from(preset.north, preset.east, preset.south, preset.west),
            preset.minZoom,
            preset.maxZoom,
            context.resources.displayMetrics.density,
            false
        )
        // UTF-8 JSON that metadata() reads back for presetKey and name; schema and createdAt are
        // written but not read here.
        val metadata = JSONObject()
            .put("schema", 1)
            .put("presetKey", preset.key)
            .put("name", preset.name)
            .put("createdAt", System.currentTimeMillis())
            .toString()
            .toByteArray(Charsets.UTF_8)

        manager.createOfflineRegion(definition, metadata, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                // The observer is attached before activation so the first progress events reach
                // updateStatus, which also inserts the new pack into the list.
                observeAndRefreshStatus(offlineRegion)
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                mutableState.value = state.value.copy(busy = false, message = "Rozpoczęto pobieranie: ${preset.name}")
            }

            override fun onError(error: String) {
                mutableState.value = state.value.copy(busy = false, message = error)
            }
        })
    }

    /**
     * A status of STATE_ACTIVE switches the region to inactive, while an inactive or null status
     * switches it to active. The observer is then attached again, which re-reads the status.
     */
    fun pauseOrResume(id: Long) {
        withRegion(id) { region ->
            region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(status: OfflineRegionStatus?) {
                    val next = if (status?.downloadState == OfflineRegion.STATE_ACTIVE) {
                        OfflineRegion.STATE_INACTIVE
                    } else {
                        OfflineRegion.STATE_ACTIVE
                    }
                    region.setDownloadState(next)
                    observeAndRefreshStatus(region)
                }

                override fun onError(error: String?) {
                    updateError(id, error ?: "Nie udało się odczytać stanu pakietu.")
                }
            })
        }
    }

    /**
     * Deactivates the region before deleting it. On success the pack with this id is removed from
     * state and a confirmation message is set.
     */
    fun delete(id: Long) {
        withRegion(id) { region ->
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() {
                    mutableState.value = state.value.copy(
                        packs = state.value.packs.filterNot { it.id == id },
                        message = "Pakiet mapy został usunięty."
                    )
                }

                override fun onError(error: String) {
                    updateError(id, error)
                }
            })
        }
    }

    /**
     * Finds a region by id through a fresh listing, because the repository keeps no region
     * objects. A missing id or a listing failure is recorded against that id, and action is not
     * called.
     */
    private fun withRegion(id: Long, action: (OfflineRegion) -> Unit) {
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                val region = offlineRegions.orEmpty().firstOrNull { it.id == id }
                if (region == null) {
                    updateError(id, "Nie znaleziono pakietu mapy.")
                } else {
                    action(region)
                }
            }

            override fun onError(error: String) {
                updateError(id, error)
            }
        })
    }

    /**
     * Makes the region report status even while inactive and routes observer events into state. It
     * also reads the current status once so the pack appears without waiting for a change; a null
     * status or a blank error from that read is ignored.
     */
    private fun observeAndRefreshStatus(region: OfflineRegion) {
        region.setDeliverInactiveMessages(true)
        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                updateStatus(region, status)
            }

            override fun onError(error: OfflineRegionError) {
                updateError(region.id, error.message)
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) {
                updateError(region.id, "Przekroczono limit $limit kafelków mapy.")
            }
        })
        region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus?) {
                status?.let { updateStatus(region, it) }
            }

            override fun onError(error: String?) {
                if (!error.isNullOrBlank()) updateError(region.id, error)
            }
        })
    }

    /**
     * Rebuilds the pack from metadata plus the status counters, then replaces the entry with the
     * same id or appends it, and re-sorts by name. For example, B (id 2) followed by an update for
     * a new A (id 5) gives A, B. Busy is always cleared.
     */
    private fun updateStatus(region: OfflineRegion, status: OfflineRegionStatus) {
        val base = region.metadata()
        val updated = base.copy(
            completedResourceCount = status.completedResourceCount,
            requiredResourceCount = status.requiredResourceCount,
            completedResourceSize = status.completedResourceSize,
            isComplete = status.isComplete,
            isDownloading = status.downloadState == OfflineRegion.STATE_ACTIVE
        )
        val updatedList = state.value.packs.toMutableList()
        val index = updatedList.indexOfFirst { it.id == region.id }
        if (index >= 0) updatedList[index] = updated else updatedList += updated
        mutableState.value = state.value.copy(packs = updatedList.sortedBy { it.name }, busy = false)
    }

    /**
     * Only the pack with this id is marked as stopped and given the error. If no pack has that id,
     * only busy and message change.
     */
    private fun updateError(id: Long, error: String) {
        mutableState.value = state.value.copy(
            packs = state.value.packs.map {
                if (it.id == id) it.copy(isDownloading = false, errorMessage = error) else it
            },
            busy = false,
            message = error
        )
    }

    /**
     * Unparseable metadata gives an empty presetKey and the fallback name, so id 7 becomes "Mapa
     * offline #7". optString yields an empty string for absent keys.
     */
    private fun OfflineRegion.metadata(): OfflinePackInfo {
        val info = runCatching { JSONObject(String(metadata, Charsets.UTF_8)) }.getOrNull()
        return OfflinePackInfo(
            id = id,
            presetKey = info?.optString("presetKey").orEmpty(),
            name = info?.optString("name").orEmpty().ifBlank { "Mapa offline #$id" }
        )
    }
}
