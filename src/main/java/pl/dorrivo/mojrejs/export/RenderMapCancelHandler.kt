/*
 * This callback takes an optional throwable and ignores it. It posts a snapshotter cancellation to
 * the main looper, so the cancel runs on the main thread.
 */
package pl.dorrivo.mojrejs.export

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.snapshotter.MapSnapshotter

internal class RenderMapCancelHandler(
    private val scope: CoroutineScope,
    private val snapshotter: MapSnapshotter
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        Handler(Looper.getMainLooper()).post(RenderMapCancelRunnable(scope, snapshotter))
    }
}
