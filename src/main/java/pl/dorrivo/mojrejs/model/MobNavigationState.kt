/*
 * Immutable snapshot of navigation toward a fixed target point: the target coordinates, accuracy
 * and start time, plus nullable current position, course and speed readings and derived distance,
 * bearing, turn, ETA and minimum distance.
 */
package pl.dorrivo.mojrejs.model

/**
 * All defaults give an inactive state with zero ids and coordinates; as a data class, copy() can
 * change single fields and equality compares every field.
 */
data class MobNavigationState(
    val active: Boolean = false,
    val incidentId: Long = 0,
    val voyageId: Long = 0,
    val targetLatitude: Double = 0.0,
    val targetLongitude: Double = 0.0,
    val targetAccuracyM: Double = 0.0,
    val startedAt: Long = 0,
    val currentLatitude: Double? = null,
    val currentLongitude: Double? = null,
    val currentAccuracyM: Double? = null,
    val currentCourseDeg: Double? = null,
    val currentSpeedMps: Double? = null,
    val distanceM: Double? = null,
    val bearingToTargetDeg: Double? = null,
    val relativeTurnDeg: Double? = null,
    val etaSeconds: Long? = null,
    val minimumDistanceM: Double? = null,
    val returnDistanceM: Double = 0.0,
    val lastUpdateAt: Long = 0,
)
