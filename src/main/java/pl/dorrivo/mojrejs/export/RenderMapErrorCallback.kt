/*
 * This snapshotter error handler turns any render error into a null bitmap. The isActive check
 * skips the resume if the continuation was already resumed or cancelled.
 */
package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.maplibre.android.snapshotter.MapSnapshotter

internal class RenderMapErrorCallback(
    private val continuation: CancellableContinuation<Bitmap?>
) : MapSnapshotter.ErrorHandler {
    override fun onError(error: String) {
        if (continuation.isActive) continuation.resume(null)
    }
}
