// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
