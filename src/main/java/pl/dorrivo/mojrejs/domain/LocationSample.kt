/*
 * A raw position fix with time, accuracy, speed, bearing and optional altitude.
 */
package pl.dorrivo.mojrejs.domain

data class LocationSample(
    val recordedAt: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double,
    val speedMps: Double,
    val bearingDeg: Double,
    val altitudeM: Double? = null,
)
