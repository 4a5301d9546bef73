// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM.
package org.maplibre.android.offline

import kotlin.math.floor
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.Mercator

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
    val includeIdeographs: Boolean
) {
    /** The tiles covering the bounds at each whole zoom level from minZoom to maxZoom. */
    internal val tileCount: Long
        get() = (floor(minZoom).toInt()..floor(maxZoom).toInt()).sumOf { zoom ->
            val n = 1L shl zoom
            fun tile(fraction: Double) = floor(fraction * n).toLong().coerceIn(0, n - 1)
            (tile(Mercator.x(bounds.longitudeEast)) - tile(Mercator.x(bounds.longitudeWest)) + 1) *
                (tile(Mercator.y(bounds.latitudeSouth)) - tile(Mercator.y(bounds.latitudeNorth)) + 1)
        }
}
