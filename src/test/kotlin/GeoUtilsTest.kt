/*
 * Checks GeoUtils against known values: distance, initial bearing, bearing normalisation and
 * signed angle difference, plus a destination point that is fed back through distance and bearing
 * to prove the round trip.
 */
package pl.dorrivo.mojrejs

import org.junit.Assert.assertEquals
import org.junit.Test
import pl.dorrivo.mojrejs.domain.GeoUtils

class GeoUtilsTest {
    @Test
    fun distanceAndBearingBetweenTwoPoints() {
        // One minute of latitude is about one nautical mile.
        assertEquals(1853.2, GeoUtils.distanceMeters(54.0, 21.7, 54.0 + 1.0 / 60, 21.7), 1.0)
        assertEquals(0.0, GeoUtils.initialBearing(54.0, 21.7, 54.1, 21.7), 1e-6)
        // Moving one degree west along the equator gives a bearing of exactly 270.
        assertEquals(270.0, GeoUtils.initialBearing(0.0, 10.0, 0.0, 9.0), 1e-6)
    }

    @Test
    fun bearingsWrapAndAMissingBearingBecomesZero() {
        assertEquals(0.0, GeoUtils.normalizeBearing(Double.NaN), 0.0)
        assertEquals(350.0, GeoUtils.normalizeBearing(-10.0), 1e-9)
        // From 350 to 10 the turn crosses north and is +20; the reverse is −20, and a half turn
        // comes out as +180 rather than −180.
        assertEquals(20.0, GeoUtils.signedAngleDifference(350.0, 10.0), 1e-9)
        assertEquals(-20.0, GeoUtils.signedAngleDifference(10.0, 350.0), 1e-9)
        assertEquals(180.0, GeoUtils.signedAngleDifference(0.0, 180.0), 1e-9)
    }

    @Test
    fun destinationPointRoundTrips() {
        val (lat, lon) = GeoUtils.destinationPoint(53.8, 21.6, 135.0, 2_500.0)
        assertEquals(2_500.0, GeoUtils.distanceMeters(53.8, 21.6, lat, lon), 0.5)
        assertEquals(135.0, GeoUtils.initialBearing(53.8, 21.6, lat, lon), 0.05)
        // Crossing the antimeridian keeps the longitude in [-180, 180).
        assertEquals(-179.99, GeoUtils.destinationPoint(0.0, 179.99, 90.0, 2_226.4).second, 0.001)
    }
}
