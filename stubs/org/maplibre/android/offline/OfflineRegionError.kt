// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM.
package org.maplibre.android.offline

class OfflineRegionError internal constructor(val reason: String, val message: String)
