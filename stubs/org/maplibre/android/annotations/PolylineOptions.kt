// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM.
package org.maplibre.android.annotations

import android.graphics.Color
import org.maplibre.android.geometry.LatLng

class PolylineOptions {
    private val points = mutableListOf<LatLng>()
    private var color = Color.BLACK
    private var width = 1f

    fun add(vararg points: LatLng) = apply { this.points += points }
    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }

    internal fun build() = Polyline(points.toList(), color, width)
}
