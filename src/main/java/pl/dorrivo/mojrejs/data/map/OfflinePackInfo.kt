package pl.dorrivo.mojrejs.data.map

/**
 * One offline region as shown in the list: its metadata plus the last reported download status.
 */
data class OfflinePackInfo(
    val id: Long,
    val presetKey: String,
    val name: String,
    val completedResourceCount: Long = 0,
    val requiredResourceCount: Long = 0,
    val completedResourceSize: Long = 0,
    val isComplete: Boolean = false,
    val isDownloading: Boolean = false,
    val errorMessage: String? = null
) {
    val complete: Boolean get() = isComplete
    val progress: Float get() = if (requiredResourceCount > 0) completedResourceCount.toFloat() / requiredResourceCount else 0f
    val paused: Boolean get() = !isDownloading && !isComplete
}
