/*
 * Holds one stage of a voyage, linked to it by voyageId and ordered within it by sequence.
 */
package pl.dorrivo.mojrejs.model

/**
 * endTime defaults to null.
 */
data class Stage(
    val id: Long = 0,
    val voyageId: Long,
    val sequence: Int,
    val startTime: Long,
    val endTime: Long? = null,
    val startPlace: String = "",
    val endPlace: String = "",
    val distanceM: Double = 0.0,
    val movingDurationMs: Long = 0,
    val maxSpeedMps: Double = 0.0
)
