/*
 * This is the map snapshotter's success path. It passes the snapshot, track, events and photos to
 * ExportManager.decorateSnapshot, then resumes the waiting coroutine with the decorated bitmap.
 */
package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.snapshotter.MapSnapshot
import org.maplibre.android.snapshotter.MapSnapshotter
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.VoyageEvent

internal class RenderMapReadyCallback(
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<Bitmap?>,
    private val manager: ExportManager,
    private val track: List<TrackPoint>,
    private val events: List<VoyageEvent>,
    private val photos: List<EventPhoto>
) : MapSnapshotter.SnapshotReadyCallback {
    override fun onSnapshotReady(snapshot: MapSnapshot) {
        // Any exception during decoration becomes null, so the caller gets the same null result as
        // a snapshotter error.
        val result = runCatching {
            manager.decorateSnapshot(snapshot, track, events, photos)
        }.getOrNull()
        // Resuming a continuation twice throws, so this guard skips the resume after cancellation
        // or an earlier resume.
        if (continuation.isActive) continuation.resume(result)
    }
}
