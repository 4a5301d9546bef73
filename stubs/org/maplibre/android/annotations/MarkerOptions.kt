// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class MarkerOptions {
    private var position: LatLng? = null
    private var title: String? = null
    private var snippet: String? = null

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }

    internal fun build() = Marker(position, title, snippet)
}
