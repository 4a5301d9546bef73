/*
 * Immutable anchor snapshot: fixed point, radius in metres (default 50), latest position, accuracy
 * and distance, breach count and start time, and a grace period in seconds (default 30).
 */
package pl.dorrivo.mojrejs.model

data class AnchorState(
    val enabled: Boolean = false,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusM: Double = 50.0,
    val lastDistanceM: Double? = null,
    val alarmActive: Boolean = false,
    val activatedAt: Long = 0L,
    val lastUpdateAt: Long = 0L,
    val currentLatitude: Double? = null,
    val currentLongitude: Double? = null,
    val accuracyM: Double? = null,
    val consecutiveBreaches: Int = 0,
    val breachSince: Long? = null,
    val gracePeriodSeconds: Int = 30
)
