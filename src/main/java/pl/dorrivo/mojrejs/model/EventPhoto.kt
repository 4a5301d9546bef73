package pl.dorrivo.mojrejs.model

/**
 * Zdjęcie dziennika rejsu.
 */
data class EventPhoto(
    val id: Long = 0,
    val eventId: Long,
    val voyageId: Long,
    val path: String,
    val caption: String = "",
    val takenAt: Long = System.currentTimeMillis(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val sortOrder: Int = 0,
    /** Okładka rejsu. */
    val isCover: Boolean = false,
)
