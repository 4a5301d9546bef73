package pl.dorrivo.mojrejs.ui.map

import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.maps.MapLibreMap

/**
 * Przechowuje referencje overlayów trasy, markerów i linii pomiaru, żeby móc je zdjąć z mapy.
 *
 * Trzyma też podpisy ostatnio nałożonych danych.
 */
internal class MapOverlays {
    var routeLines: List<Polyline> = emptyList()
    var markers: List<Marker> = emptyList()
    var measurementLine: Polyline? = null
    var lastSignature = ""

    /** Podpis, dla którego ostatnio dopasowano widok. */
    var lastFittedSignature = ""

    /** The recenter token the camera last answered; the map starts with token 0. */
    var recenteredToken = 0

    /**
     * Removes every held overlay from the map and empties the references, so a second call removes
     * nothing. Both signatures are left unchanged.
     */
    fun clear(map: MapLibreMap) {
        for (polyline in routeLines) {
            map.removePolyline(polyline)
        }
        for (marker in markers) {
            map.removeMarker(marker)
        }
        // Null when no measurement line is currently held.
        measurementLine?.let(map::removePolyline)
        routeLines = emptyList()
        markers = emptyList()
        measurementLine = null
    }
}
