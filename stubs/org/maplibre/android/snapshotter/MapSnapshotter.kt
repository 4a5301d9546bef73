// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM:
// start() calls back at once with a plain bitmap of the asked size (no tiles are drawn).
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.maplibre.android.geometry.LatLngBounds

class MapSnapshotter(context: Context, private val options: Options) {
    private var cancelled = false

    fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler) {
        val region = options.region
        when {
            cancelled -> Unit
            region == null -> errorHandler.onError("No region to snapshot.")
            else -> {
                // Style, pixel ratio, attribution and logo options never reach this bitmap; the
                // SDK renders them.
                val bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.rgb(170, 211, 223))
                callback.onSnapshotReady(MapSnapshot(bitmap, region, options.padding))
            }
        }
    }

    /**
     * Only silences later start calls, with no callback at all; the SDK cancels a snapshot still
     * rendering.
     */
    fun cancel() {
        cancelled = true
    }

    class Options(val width: Int, val height: Int) {
        var styleUri: String? = null
            private set
        var region: LatLngBounds? = null
            private set
        var padding = intArrayOf(0, 0, 0, 0)
            private set
        var pixelRatio = 1f
            private set
        var showAttribution = true
            private set
        var showLogo = true
            private set

        fun withStyle(uri: String) = apply { styleUri = uri }
        fun withRegion(region: LatLngBounds) = apply { this.region = region }
        fun withPadding(left: Int, top: Int, right: Int, bottom: Int) = apply { padding = intArrayOf(left, top, right, bottom) }
        fun withPixelRatio(ratio: Float) = apply { pixelRatio = ratio }
        fun withAttribution(show: Boolean) = apply { showAttribution = show }
        fun withLogo(show: Boolean) = apply { showLogo = show }
    }

    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: MapSnapshot)
    }

    fun interface ErrorHandler {
        fun onError(error: String)
    }
}
