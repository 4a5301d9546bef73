// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM:
// regions and their state are kept in a JSON file under filesDir; no tiles are fetched.
package org.maplibre.android.offline

import android.content.Context
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class OfflineManager private constructor(private val file: File) {
    internal var tileCountLimit = 6000L
        private set

    fun setOfflineMapboxTileCountLimit(limit: Long) {
        tileCountLimit = limit
    }

    /**
     * Calls back synchronously on the caller's thread; the SDK delivers this list later on the
     * main thread.
     */
    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val regions = runCatching { load().map { OfflineRegion(this, it.id, it.metadata) } }
            .getOrElse { return callback.onError(it.message ?: it.toString()) }
        callback.onList(regions.toTypedArray())
    }

    /**
     * Also calls back synchronously, unlike the SDK; the required count recorded is this stub's
     * own tile estimate, and nothing is downloaded.
     */
    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback
    ) {
        val region = runCatching {
            synchronized(this) {
                val root = read()
                val id = root.optLong("nextId", 1)
                val record = Record(id, metadata, OfflineRegion.STATE_INACTIVE, 0, definition.tileCount)
                root.put("nextId", id + 1).put("regions", root.getJSONArray("regions").put(record.toJson()))
                file.writeText(root.toString())
                OfflineRegion(this, id, metadata)
            }
        }.getOrElse { return callback.onError(it.message ?: it.toString()) }
        callback.onCreate(region)
    }

    internal class Record(val id: Long, val metadata: ByteArray, var downloadState: Int, var completed: Long, val required: Long) {
        fun status() = OfflineRegionStatus(downloadState, completed, 0, required)

        fun toJson(): JSONObject = JSONObject().put("id", id)
            .put("metadata", Base64.encodeToString(metadata, Base64.NO_WRAP))
            .put("downloadState", downloadState).put("completed", completed).put("required", required)
    }

    private fun read(): JSONObject =
        if (file.exists()) JSONObject(file.readText()) else JSONObject().put("regions", JSONArray())

    @Synchronized
    internal fun load(): List<Record> {
        val regions = read().getJSONArray("regions")
        return (0 until regions.length()).map { regions.getJSONObject(it) }.map {
            Record(
                it.getLong("id"), Base64.decode(it.getString("metadata"), Base64.NO_WRAP),
                it.getInt("downloadState"), it.getLong("completed"), it.getLong("required")
            )
        }
    }

    /** Applies [change] to the stored region [id] (null when [change] is null: removes it). */
    @Synchronized
    internal fun update(id: Long, change: ((Record) -> Unit)?): Record? {
        val records = load().toMutableList()
        val record = records.firstOrNull { it.id == id } ?: return null
        if (change == null) records.remove(record) else change(record)
        file.writeText(read().put("regions", JSONArray(records.map { it.toJson() })).toString())
        return record
    }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    companion object {
        private val instances = HashMap<String, OfflineManager>()

        /** One manager per app data directory, so every caller sees the same regions. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager {
            val file = File(context.filesDir, "maplibre-offline-regions.json")
            return instances.getOrPut(file.absolutePath) { OfflineManager(file) }
        }
    }
}
