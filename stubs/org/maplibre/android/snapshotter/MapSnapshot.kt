// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM:
// a plain bitmap, with pixelForLatLng projecting (Web Mercator) the region fitted into it.
package org.maplibre.android.snapshotter

import android.graphics.Bitmap
import android.graphics.PointF
import kotlin.math.min
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.Mercator

class MapSnapshot internal constructor(
    val bitmap: Bitmap,
    private val region: LatLngBounds,
    private val padding: IntArray
) {
    /** The region is centred in the bitmap less padding (left, top, right, bottom), keeping its aspect. */
    fun pixelForLatLng(latLng: LatLng): PointF {
        val width = bitmap.width - padding[0] - padding[2]
        val height = bitmap.height - padding[1] - padding[3]
        val west = Mercator.x(region.longitudeWest)
        val north = Mercator.y(region.latitudeNorth)
        val spanX = Mercator.x(region.longitudeEast) - west
        val spanY = Mercator.y(region.latitudeSouth) - north
        val scale = min(width / spanX, height / spanY)
        return PointF(
            (padding[0] + (width - spanX * scale) / 2 + (Mercator.x(latLng.longitude) - west) * scale).toFloat(),
            (padding[1] + (height - spanY * scale) / 2 + (Mercator.y(latLng.latitude) - north) * scale).toFloat()
        )
    }
}
