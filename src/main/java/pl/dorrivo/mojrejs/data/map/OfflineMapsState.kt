/*
 * Immutable snapshot of packs, busy flag and message published by the repository.
 */
package pl.dorrivo.mojrejs.data.map

data class OfflineMapsState(
    val packs: List<OfflinePackInfo> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null
)
