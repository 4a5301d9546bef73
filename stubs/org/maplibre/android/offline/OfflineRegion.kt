// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM:
// an active download completes in one step on the main looper unless it is paused first.
package org.maplibre.android.offline

import android.os.Handler
import android.os.Looper

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val metadata: ByteArray
) {
    private var observer: OfflineRegionObserver? = null
    private var deliverInactiveMessages = false

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    fun setDeliverInactiveMessages(deliver: Boolean) {
        deliverInactiveMessages = deliver
    }

    fun setDownloadState(state: Int) {
        val record = manager.update(id) { it.downloadState = state } ?: return
        report(record.status())
        if (state != STATE_ACTIVE || record.status().isComplete) return
        if (record.required > manager.tileCountLimit) {
            observer?.mapboxTileCountLimitExceeded(manager.tileCountLimit)
            return
        }
        Handler(Looper.getMainLooper()).post {
            val done = manager.update(id) { if (it.downloadState == STATE_ACTIVE) it.completed = it.required }
            if (done?.downloadState == STATE_ACTIVE) report(done.status())
        }
    }

    /**
     * Answers synchronously from the stored record; the SDK answers later on the main thread.
     */
    fun getStatus(callback: OfflineRegionStatusCallback) {
        val record = manager.load().firstOrNull { it.id == id }
        if (record == null) callback.onError("Offline region $id does not exist.") else callback.onStatus(record.status())
    }

    /**
     * Removes the record and calls back synchronously, with no tiles to remove; the SDK calls back
     * later on the main thread.
     */
    fun delete(callback: OfflineRegionDeleteCallback) {
        if (manager.update(id, null) == null) callback.onError("Offline region $id does not exist.") else callback.onDelete()
    }

    private fun report(status: OfflineRegionStatus) {
        if (status.downloadState == STATE_ACTIVE || deliverInactiveMessages) observer?.onStatusChanged(status)
    }

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}
