// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM: it keeps what is set and renders nothing.
package org.maplibre.android.maps

import android.os.Handler
import android.os.Looper
import kotlin.math.log2
import kotlin.math.min
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.Mercator
import org.maplibre.android.gestures.MoveGestureDetector

class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    var styleUrl: String? = null
        private set
    private val mutableMarkers = mutableListOf<Marker>()
    private val mutablePolylines = mutableListOf<Polyline>()
    val markers: List<Marker> get() = mutableMarkers.toList()
    val polylines: List<Polyline> get() = mutablePolylines.toList()
    var minZoomLevel = 0.0
        private set
    var maxZoomLevel = 25.5
        private set
    private var camera = CameraPosition(null, 0.0, 0.0, 0.0)
    val cameraPosition: CameraPosition get() = camera
    private val moveListeners = mutableListOf<OnMoveListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private var markerClickListener: OnMarkerClickListener? = null

    /** The style loads on the main looper, like the real asynchronous load. */
    fun setStyle(url: String, callback: OnStyleLoaded) {
        styleUrl = url
        Handler(Looper.getMainLooper()).post { if (styleUrl == url) callback.onStyleLoaded() }
    }

    fun addMarker(options: MarkerOptions): Marker = options.build().also { mutableMarkers += it }
    fun removeMarker(marker: Marker) { mutableMarkers.remove(marker) }
    fun addPolyline(options: PolylineOptions): Polyline = options.build().also { mutablePolylines += it }
    fun removePolyline(polyline: Polyline) { mutablePolylines.remove(polyline) }

    fun setMinZoomPreference(zoom: Double) { minZoomLevel = zoom }
    fun setMaxZoomPreference(zoom: Double) { maxZoomLevel = zoom }

    fun setCameraPosition(position: CameraPosition) {
        camera = position.copy(zoom = position.zoom.coerceIn(minZoomLevel, maxZoomLevel))
    }

    /** Moves at once: nothing is animated here. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = setCameraPosition(update.cameraPosition)

    /** Fits bounds into the view less padding (left, top, right, bottom); null while the view has no room. */
    fun getCameraForLatLngBounds(bounds: LatLngBounds, padding: IntArray): CameraPosition? {
        val width = view.width - padding[0] - padding[2]
        val height = view.height - padding[1] - padding[3]
        val spanX = Mercator.x(bounds.longitudeEast) - Mercator.x(bounds.longitudeWest)
        val spanY = Mercator.y(bounds.latitudeSouth) - Mercator.y(bounds.latitudeNorth)
        if (width <= 0 || height <= 0) return null
        val zoom = log2(min(width / (spanX * 512), height / (spanY * 512)))
        return CameraPosition(bounds.center, zoom.coerceIn(minZoomLevel, maxZoomLevel), 0.0, 0.0)
    }

    fun addOnMoveListener(listener: OnMoveListener) { moveListeners += listener }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }

    /** What a pan gesture would report; for callers that stand in for the user. */
    fun move() {
        val detector = MoveGestureDetector()
        moveListeners.forEach { it.onMoveBegin(detector); it.onMove(detector); it.onMoveEnd(detector) }
    }

    /** What a long press at [point] would report; true when a listener consumed it. */
    fun longClick(point: LatLng): Boolean = longClickListeners.any { it.onMapLongClick(point) }

    /** What a tap on [marker] would report; true when the listener consumed it. */
    fun markerClick(marker: Marker): Boolean = markerClickListener?.onMarkerClick(marker) ?: false

    fun interface OnStyleLoaded {
        fun onStyleLoaded()
    }

    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)
        fun onMove(detector: MoveGestureDetector)
        fun onMoveEnd(detector: MoveGestureDetector)
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }
}
