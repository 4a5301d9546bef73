/*
 * Holds one voyage as an immutable value, pairing its plan with optional actual start and end
 * times, ports, crew and running totals for distance, moving time, top speed and last position.
 */
package pl.dorrivo.mojrejs.model

/**
 * The createdAt and updatedAt defaults read the clock on each construction, but copy() keeps the
 * existing values, so updatedAt changes only when passed explicitly.
 */
data class Voyage(
    val id: Long = 0,
    val title: String,
    val plannedStart: Long,
    val plannedEnd: Long? = null,
    val actualStart: Long? = null,
    val actualEnd: Long? = null,
    val boatId: Long? = null,
    val startPort: String = "",
    val endPort: String = "",
    val crew: String = "",
    val notes: String = "",
    val coverPhotoPath: String? = null,
    val status: VoyageStatus = VoyageStatus.PLANNED,
    // Stats
    val totalDistanceM: Double = 0.0,
    val movingDurationMs: Long = 0,
    val maxSpeedMps: Double = 0.0,
    val lastLatitude: Double? = null,
    val lastLongitude: Double? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    // Skipper / captain on board.
    val captain: String = "",
    // User-declared reason for the trip. Free-text, optional.
    // Distinct from `notes`.
    val purpose: String = "",
    // Soft-archive flag.
    val archived: Boolean = false,
)
