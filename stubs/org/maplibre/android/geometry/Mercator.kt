// Stand-in helper for the MapLibre SDK (whose native renderer cannot load on the JVM): Web Mercator, world 512 px at zoom 0.
package org.maplibre.android.geometry

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan

internal object Mercator {
    /** 0..1 from west (-180°) to east. */
    fun x(longitude: Double) = (longitude + 180.0) / 360.0

    /** 0..1 from north to south. */
    fun y(latitude: Double) = (1.0 - ln(tan(PI / 4 + Math.toRadians(latitude.coerceIn(-85.0511, 85.0511)) / 2)) / PI) / 2.0
}
