package pl.dorrivo.mojrejs.domain

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Great-circle geometry on a spherical Earth, in metres and degrees.
 */
object GeoUtils {
    private const val EARTH_RADIUS_M = 6_371_000.0
    private const val METERS_PER_NAUTICAL_MILE = 1852.0
    private val CARDINALS = listOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** Initial course from the first point to the second, in [0, 360). */
    fun initialBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
        return normalizeBearing(Math.toDegrees(atan2(y, x)))
    }

    /** Wraps into [0, 360); a missing (non-finite) bearing becomes 0. */
    fun normalizeBearing(deg: Double): Double {
        if (!deg.isFinite()) return 0.0
        val wrapped = deg % 360.0
        return if (wrapped < 0) wrapped + 360.0 else wrapped
    }

    /** The turn from one course to another, in (-180, 180]; positive is to starboard. */
    fun signedAngleDifference(from: Double, to: Double): Double {
        val diff = normalizeBearing(to - from)
        return if (diff > 180.0) diff - 360.0 else diff
    }

    fun metersToNauticalMiles(meters: Double): Double = meters / METERS_PER_NAUTICAL_MILE

    fun mpsToKnots(mps: Double): Double = mps * 3600.0 / METERS_PER_NAUTICAL_MILE

    fun cardinalDirection(deg: Double?): String {
        if (deg == null || !deg.isFinite()) return "—"
        return CARDINALS[((normalizeBearing(deg) + 11.25) / 22.5).toInt() % 16]
    }

    /** The point reached from (lat, lon) after distanceM along bearingDeg, as (lat, lon). */
    fun destinationPoint(lat: Double, lon: Double, bearingDeg: Double, distanceM: Double): Pair<Double, Double> {
        val delta = distanceM / EARTH_RADIUS_M
        val theta = Math.toRadians(bearingDeg)
        val phi1 = Math.toRadians(lat)
        val lambda1 = Math.toRadians(lon)
        val phi2 = asin(sin(phi1) * cos(delta) + cos(phi1) * sin(delta) * cos(theta))
        val lambda2 = lambda1 + atan2(sin(theta) * sin(delta) * cos(phi1), cos(delta) - sin(phi1) * sin(phi2))
        return Math.toDegrees(phi2) to ((Math.toDegrees(lambda2) + 540.0) % 360.0 - 180.0)
    }
}
