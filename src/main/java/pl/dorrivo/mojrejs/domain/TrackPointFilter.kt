/*
 * Decides whether a new fix may join a track. It returns null to drop the fix, or an
 * AcceptedLocation with cleaned speed and bearing. The candidate is first checked on its own, then
 * against the previous sample for the time gap and for the speed implied by distance over time.
 */
package pl.dorrivo.mojrejs.domain

object TrackPointFilter {
    const val MAX_ACCURACY_M = 80.0
    private const val MIN_TIME_MS = 1_000L
    const val MAX_PLAUSIBLE_SPEED_MPS = 25.0

    private fun isPlausibleSpeed(value: Double): Boolean = value.isFinite() && value in 0.0..MAX_PLAUSIBLE_SPEED_MPS

    fun accept(previous: LocationSample?, candidate: LocationSample): AcceptedLocation? {
        if (!candidate.latitude.isFinite() || candidate.latitude !in -90.0..90.0) return null
        if (!candidate.longitude.isFinite() || candidate.longitude !in -180.0..180.0) return null
        if (!candidate.accuracyM.isFinite() || candidate.accuracyM <= 0.0 || candidate.accuracyM > MAX_ACCURACY_M) return null

        if (previous == null) {
            // There is no earlier point to measure against, so an implausible reported speed
            // becomes 0.
            val safeSpeed = if (isPlausibleSpeed(candidate.speedMps)) candidate.speedMps else 0.0
            return AcceptedLocation(candidate.copy(speedMps = safeSpeed, bearingDeg = GeoUtils.normalizeBearing(candidate.bearingDeg)), 0.0, safeSpeed)
        }

        val elapsedMs = candidate.recordedAt - previous.recordedAt
        // Equal or out-of-order timestamps are dropped here, which also keeps the division below
        // from using zero.
        if (elapsedMs < MIN_TIME_MS) return null
        val distance = GeoUtils.distanceMeters(previous.latitude, previous.longitude, candidate.latitude, candidate.longitude)
        // Example: 30 m in 2000 ms gives 15 m/s and passes, while 60 m in the same time gives 30
        // m/s and is dropped.
        val derivedSpeed = distance / (elapsedMs / 1_000.0)
        if (!derivedSpeed.isFinite() || derivedSpeed > MAX_PLAUSIBLE_SPEED_MPS) return null

        val reportedSpeed = if (isPlausibleSpeed(candidate.speedMps)) candidate.speedMps else null
        // A reported speed between 0 and 25 m/s wins; otherwise the derived speed is used.
        val speed = reportedSpeed ?: derivedSpeed
        // Below 2 m of movement the heading is unreliable, so the previous one is kept.
        val bearing = when {
            distance < 2.0 -> GeoUtils.normalizeBearing(previous.bearingDeg)
            // If the fix has no finite bearing, one is computed from the two positions.
            candidate.bearingDeg.isFinite() -> GeoUtils.normalizeBearing(candidate.bearingDeg)
            else -> GeoUtils.initialBearing(previous.latitude, previous.longitude, candidate.latitude, candidate.longitude)
        }
        return AcceptedLocation(candidate.copy(speedMps = speed, bearingDeg = bearing), distance, derivedSpeed)
    }
}
