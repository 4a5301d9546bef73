// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM.
package org.maplibre.android.camera

class CameraUpdate internal constructor(val cameraPosition: CameraPosition)
