// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM.
package org.maplibre.android.offline

class OfflineRegionStatus internal constructor(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}
