/*
 * Checks TrackPointFilter.accept, which takes the previously accepted fix (or null for the first
 * one) and a new LocationSample, and returns either null for a rejected fix or an accepted result.
 * The tests build each sample with the fix helper and only override the field under test. They
 * cover three cases: the first fix, rejection by accuracy, timing and speed, and the distance and
 * course worked out from the previous fix.
 */
package pl.dorrivo.mojrejs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import pl.dorrivo.mojrejs.domain.LocationSample
import pl.dorrivo.mojrejs.domain.TrackPointFilter

class TrackPointFilterTest {
    /**
     * Defaults are a 5 m accuracy, 2 m/s speed and a NaN bearing, so each test varies only the
     * field it checks.
     */
    private fun fix(t: Long, lat: Double, lon: Double = 21.6, acc: Double = 5.0, speed: Double = 2.0, bearing: Double = Double.NaN) =
        LocationSample(t, lat, lon, acc, speed, bearing)

    @Test
    fun firstFixKeepsAFiniteBearingAndDropsAnImplausibleSpeed() {
        // No previous fix: the NaN bearing comes back as 0.0 and the reported 99 m/s is replaced
        // with 0.0 rather than rejecting the fix.
        val accepted = TrackPointFilter.accept(null, fix(0, 53.8, speed = 99.0))
        assertNotNull(accepted)
        assertEquals(0.0, accepted!!.sample.bearingDeg, 0.0)
        assertEquals(0.0, accepted.sample.speedMps, 0.0)
    }

    @Test
    fun rejectsInaccurateTooSoonAndJumpingFixes() {
        val first = fix(0, 53.8)
        // An 81 m accuracy is refused even with no previous fix to compare against.
        assertNull(TrackPointFilter.accept(null, fix(0, 53.8, acc = 81.0)))
        // Only 500 ms after the previous fix at almost the same place, so it is refused for coming
        // too soon.
        assertNull(TrackPointFilter.accept(first, fix(500, 53.8001)))
        // about 330 m in 10 s is 33 m/s
        assertNull(TrackPointFilter.accept(first, fix(10_000, 53.803)))
    }

    @Test
    fun acceptedFixCarriesDistanceAndTheCourseMadeGood() {
        // 0.001° of latitude north in 60 s, with the speed left as NaN.
        val next = TrackPointFilter.accept(fix(0, 53.8), fix(60_000, 53.801, speed = Double.NaN))!!
        // 0.001° of latitude is about 111.2 m; over 60 s that is roughly 1.85 m/s, which replaces
        // the NaN speed.
        assertEquals(111.2, next.distanceFromPreviousM, 0.5)
        assertEquals(next.derivedSpeedMps, next.sample.speedMps, 1e-9)
        // The move is due north, so the course made good is 0°.
        assertEquals(0.0, next.sample.bearingDeg, 0.01)
    }
}
