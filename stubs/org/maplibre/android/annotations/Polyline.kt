// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class Polyline internal constructor(val points: List<LatLng>, val color: Int, val width: Float)
