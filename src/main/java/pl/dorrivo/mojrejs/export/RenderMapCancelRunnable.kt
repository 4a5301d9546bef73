/*
 * This main-thread task cancels the map snapshotter. Any exception thrown by cancel is swallowed,
 * so a failed cancel never reaches the caller.
 */
package pl.dorrivo.mojrejs.export

import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.snapshotter.MapSnapshotter

internal class RenderMapCancelRunnable(
    private val scope: CoroutineScope,
    private val snapshotter: MapSnapshotter
) : Runnable {
    override fun run() {
        runCatching { snapshotter.cancel() }
    }
}
