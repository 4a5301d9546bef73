/*
 * Records one incident tied to a voyage and optionally a stage, with a required start time and a
 * target position with accuracy. Status starts as ACTIVE, and the resolution time and position
 * stay null until they are set.
 */
package pl.dorrivo.mojrejs.model

data class MobIncident(
    val id: Long = 0,
    val voyageId: Long,
    val stageId: Long? = null,
    val startedAt: Long,
    val targetLatitude: Double,
    val targetLongitude: Double,
    val targetAccuracyM: Double,
    val startCourseDeg: Double? = null,
    val startSpeedMps: Double? = null,
    val status: MobStatus = MobStatus.ACTIVE,
    val resolvedAt: Long? = null,
    val resolvedLatitude: Double? = null,
    val resolvedLongitude: Double? = null,
    val minimumDistanceM: Double? = null,
    val returnDistanceM: Double = 0.0,
    val notes: String = "",
    val announced: Boolean = false
)
