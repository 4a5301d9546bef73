package pl.dorrivo.mojrejs.data.map

/**
 * A downloadable area: its bounding box and zoom range; key identifies it in the pack metadata.
 */
data class OfflineMapPreset(
    val key: String,
    val name: String,
    val description: String,
    val north: Double,
    val east: Double,
    val south: Double,
    val west: Double,
    val minZoom: Double,
    val maxZoom: Double
)
