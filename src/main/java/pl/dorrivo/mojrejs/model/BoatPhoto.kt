package pl.dorrivo.mojrejs.model

/**
 * Zdjęcie jachtu.
 */
data class BoatPhoto(
    val id: Long = 0,
    val boatId: Long,
    val path: String,
    val caption: String = "",
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
