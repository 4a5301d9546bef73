/*
 * Holds one recorded position fix, linked to its voyage and stage, with accuracy, speed, bearing
 * and optional altitude.
 */
package pl.dorrivo.mojrejs.model

data class TrackPoint(
    val id: Long = 0,
    val voyageId: Long,
    val stageId: Long,
    val recordedAt: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double,
    /** Speed in metres per second. */
    val speedMps: Double,
    val bearingDeg: Double,
    val altitudeM: Double? = null,
    val distanceFromPreviousM: Double = 0.0
)
