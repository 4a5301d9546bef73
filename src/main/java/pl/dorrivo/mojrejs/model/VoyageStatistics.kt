/*
 * Holds summary figures for a voyage, with units given by the field suffixes: metres, milliseconds
 * and metres per second.
 */
package pl.dorrivo.mojrejs.model

/**
 * Every field defaults to zero, so a no-argument instance stands for a voyage with nothing
 * recorded.
 */
data class VoyageStatistics(
    val distanceM: Double = 0.0,
    val movingDurationMs: Long = 0L,
    val totalDurationMs: Long = 0L,
    val stoppedDurationMs: Long = 0L,
    val averageSpeedMps: Double = 0.0,
    val maxSpeedMps: Double = 0.0,
    val stageCount: Int = 0,
    val eventCount: Int = 0,
    val photoCount: Int = 0,
    val visitedPlaces: Int = 0,
)
