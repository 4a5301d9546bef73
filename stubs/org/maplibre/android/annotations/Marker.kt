// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class Marker internal constructor(val position: LatLng?, val title: String?, val snippet: String?)
