/*
 * Wraps a MapLibre MapView in a Compose function: it drives the view's lifecycle from the host
 * lifecycle, draws the voyage data as polylines and markers, and moves the camera. The map and the
 * style load asynchronously and set Compose state, and the AndroidView update block does nothing
 * until both are set. Drawn objects and several bookkeeping values live in one remembered
 * MapOverlays across recompositions. A signature string decides when all overlays are removed and
 * redrawn. Afterwards the camera either follows the current focus or fits the data once per
 * signature, and a user drag stops both until a new recenter token arrives.
 */
package pl.dorrivo.mojrejs.ui.map

import android.graphics.Color
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.max
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.AnchorState
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.MobNavigationState
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.model.Waypoint

/**
 * Any change of recenterToken recentres the camera once, and a value above zero also leaves manual
 * mode. followPosition keeps the camera on the focus point only until the user drags the map.
 */
@Composable
fun SailingMap(
    track: List<TrackPoint>,
    modifier: Modifier = Modifier,
    waypoints: List<Waypoint> = emptyList(),
    events: List<VoyageEvent> = emptyList(),
    photos: List<EventPhoto> = emptyList(),
    mobState: MobNavigationState? = null,
    anchorState: AnchorState? = null,
    measurementPoints: List<Pair<Double, Double>> = emptyList(),
    followPosition: Boolean = false,
    courseUp: Boolean = false,
    recenterToken: Int = 0,
    showStartAndEnd: Boolean = true,
    onLongPress: ((Double, Double) -> Unit)? = null,
    onMarkerClick: ((String) -> Unit)? = null,
    onMapReady: ((MapLibreMap) -> Unit)? = null
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The map listeners are registered only once, inside getMapAsync. Reading these delegated
    // states when an event fires gives the lambda from the latest composition, not the one
    // captured at registration.
    val latestLongPress by rememberUpdatedState(onLongPress)
    val latestMarkerClick by rememberUpdatedState(onMarkerClick)
    val latestMapReady by rememberUpdatedState(onMapReady)
    // This one MapView instance is returned by the factory and driven by the lifecycle effect, so
    // it must survive recomposition.
    val mapView = remember { MapView(context) }
    // These are Compose state, so setting them from the async map and style callbacks recomposes
    // the function and runs update again, which then draws.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var styleReady by remember { mutableStateOf(false) }
    // Set true when a drag begins. It blocks both following and the automatic fit, and only the
    // recenter effect below clears it.
    var isManualMode by remember { mutableStateOf(false) }
    // Holds the drawn polylines and markers so the next redraw can remove them. It also holds the
    // last drawn signature, the last fitted signature and the last recenter token handled.
    val currentOverlays = remember { MapOverlays() }

    // Runs on first composition and on each token change. A token of zero leaves manual mode as it
    // is.
    LaunchedEffect(recenterToken) {
        if (recenterToken > 0) isManualMode = false
    }

    // groupBy keeps track order within each stage, and toSortedMap orders the stages by stageId.
    // For example, ids 3,1,3 give [[p1],[p3a,p3b]], so stage colours follow stage order, not
    // arrival order.
    val stageTracks = remember(track) { track.groupBy { it.stageId }.toSortedMap().values.toList() }
    // Overlays are rebuilt only when this string changes. It holds the first and last track ids
    // and size, the content of the other lists, and every other value the overlays draw, so an
    // edit that keeps every size (for example moving one waypoint) redraws too.
    val mobDrawn = mobState?.takeIf { it.active }?.let { listOf(it.targetLatitude, it.targetLongitude, it.currentLatitude, it.currentLongitude) }
    // Null while the anchor is disabled, so editing a disabled anchor's values does not trigger a
    // redraw.
    val anchorDrawn = anchorState?.takeIf { it.enabled }?.let { listOf(it.latitude, it.longitude, it.radiusM) }
    // courseUp and recenterToken are left out because they only affect the camera, not what is
    // drawn.
    val dataSignature = remember(track, waypoints, events, photos, mobDrawn, anchorDrawn, measurementPoints, followPosition, showStartAndEnd) {
        "${track.firstOrNull()?.id}:${track.lastOrNull()?.id}:${track.size}:${waypoints.hashCode()}:${events.hashCode()}:${photos.hashCode()}:$mobDrawn:$anchorDrawn:$measurementPoints:$followPosition:$showStartAndEnd"
    }

    // onCreate runs when the effect starts. When the observer is added, the lifecycle replays the
    // events up to its current state, so a view created in a resumed screen also receives start
    // and resume.
    DisposableEffect(lifecycleOwner, mapView) {
        mapView.onCreate(Bundle())
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Tears the view down in pause, stop, destroy order. Each call is wrapped so that one that
        // throws does not skip the rest.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            runCatching { mapView.onPause() }
            runCatching { mapView.onStop() }
            runCatching { mapView.onDestroy() }
        }
    }

    AndroidView(
        modifier = modifier,
        factory = {
            mapView.getMapAsync { mapLibreMap ->
                map = mapLibreMap
                mapLibreMap.uiSettings.isCompassEnabled = true
                mapLibreMap.uiSettings.isLogoEnabled = true
                mapLibreMap.uiSettings.isAttributionEnabled = true
                mapLibreMap.uiSettings.isRotateGesturesEnabled = true
                // Limits the zoom to the range 4 to 19 for both gestures and camera moves.
                mapLibreMap.setMinZoomPreference(4.0)
                mapLibreMap.setMaxZoomPreference(19.0)
                mapLibreMap.addOnMapLongClickListener { point ->
                    latestLongPress?.invoke(point.latitude, point.longitude)
                    // The long press counts as handled only when a callback exists.
                    latestLongPress != null
                }
                // The marker title is the only value passed back. The click is always reported as
                // handled, even with no callback set.
                mapLibreMap.setOnMarkerClickListener { marker ->
                    latestMarkerClick?.invoke(marker.title.orEmpty())
                    true
                }
                mapLibreMap.addOnMoveListener(object : MapLibreMap.OnMoveListener {
                    override fun onMoveBegin(detector: MoveGestureDetector) {
                        // Only the start of a drag matters: any user pan switches to manual mode.
                        isManualMode = true
                    }
                    override fun onMove(detector: MoveGestureDetector) = Unit
                    override fun onMoveEnd(detector: MoveGestureDetector) = Unit
                })
                mapLibreMap.setStyle("https://tiles.openfreemap.org/styles/liberty") {
                    // Drawing is held back until this callback, because update returns early while
                    // styleReady is false.
                    styleReady = true
                    latestMapReady?.invoke(mapLibreMap)
                }
            }
            mapView
        },
        update = { _ ->
            val currentMap = map ?: return@AndroidView
            if (!styleReady) return@AndroidView

            if (currentOverlays.lastSignature != dataSignature) {
                // A changed signature removes every previous overlay and redraws from scratch. An
                // unchanged one skips straight to the camera logic.
                currentOverlays.clear(currentMap)
                
                // Render stage tracks, one colour per stage (colours repeat cyclically)
                currentOverlays.routeLines = stageTracks.mapIndexedNotNull { index, stagePoints ->
                    if (stagePoints.size < 2) return@mapIndexedNotNull null
                    currentMap.addPolyline(
                        PolylineOptions()
                            .addAll(stagePoints.map { LatLng(it.latitude, it.longitude) })
                            .color(STAGE_COLORS[index % STAGE_COLORS.size])
                            .width(6f)
                    )
                }

                val newMarkers = mutableListOf<Marker>()
                // Both markers come from the whole track, not per stage. A one-point track puts
                // both at the same spot.
                if (showStartAndEnd && track.isNotEmpty()) {
                    addMarker(newMarkers, currentMap, track.first().latitude, track.first().longitude, "Start rejsu")
                    addMarker(newMarkers, currentMap, track.last().latitude, track.last().longitude, "Aktualna / końcowa pozycja")
                }
                waypoints.forEach { waypoint ->
                    val title = if (waypoint.isActiveTarget) "Cel: ${waypoint.name}" else waypoint.name
                    addMarker(newMarkers, currentMap, waypoint.latitude, waypoint.longitude, title, waypoint.notes)
                }
                // The filter ensures both coordinates are non-null, so the !! cannot throw here.
                events.filter { it.latitude != null && it.longitude != null }.forEach { event ->
                    addMarker(newMarkers, currentMap, event.latitude!!, event.longitude!!, event.title, event.notes)
                }
                photos.filter { it.latitude != null && it.longitude != null }.forEach { photo ->
                    addMarker(newMarkers, currentMap, photo.latitude!!, photo.longitude!!, "Zdjęcie", photo.caption)
                }

                if (mobState?.active == true) {
                    // The alarm point is always marked. The line from the current position to it
                    // is drawn only when the current position is known.
                    addMarker(newMarkers, currentMap, mobState.targetLatitude, mobState.targetLongitude, "MOB — pozycja alarmowa", "Punkt zapisany w chwili alarmu")
                    if (mobState.currentLatitude != null && mobState.currentLongitude != null) {
                        val line = currentMap.addPolyline(
                            PolylineOptions()
                                .add(
                                    LatLng(mobState.currentLatitude, mobState.currentLongitude),
                                    LatLng(mobState.targetLatitude, mobState.targetLongitude)
                                )
                                .color(Color.rgb(217, 56, 56))
                                .width(7f)
                        )
                        // Appended to routeLines so the next clear removes it together with the
                        // stage tracks.
                        currentOverlays.routeLines = currentOverlays.routeLines + line
                    }
                }

                if (anchorState?.enabled == true) {
                    addMarker(newMarkers, currentMap, anchorState.latitude, anchorState.longitude, "Kotwica", "Promień ${anchorState.radiusM.toInt()} m")
                }
                // Replaces the list in one assignment after all markers are added.
                currentOverlays.markers = newMarkers

                if (measurementPoints.size >= 2) {
                    currentOverlays.measurementLine = currentMap.addPolyline(
                        PolylineOptions()
                            .addAll(measurementPoints.map { LatLng(it.first, it.second) })
                            .color(Color.rgb(242, 140, 40))
                            .width(5f)
                    )
                }

                // --- NAUTICAL VECTOR (Leading Vector) ---
                val liveTrackPoint = track.lastOrNull()
                if (followPosition && liveTrackPoint != null && liveTrackPoint.speedMps >= 0.5) {
                    val leadDistanceM = liveTrackPoint.speedMps * 300.0 // 5-minute nautical vector
                    val destPoint = GeoUtils.destinationPoint(
                        liveTrackPoint.latitude, liveTrackPoint.longitude, liveTrackPoint.bearingDeg, leadDistanceM
                    )
                    val vectorLine = currentMap.addPolyline(
                        PolylineOptions()
                            .add(
                                LatLng(liveTrackPoint.latitude, liveTrackPoint.longitude),
                                LatLng(destPoint.first, destPoint.second)
                            )
                            .color(Color.argb(180, 0, 0, 0))
                            .width(3f)
                    )
                    currentOverlays.routeLines = currentOverlays.routeLines + vectorLine
                }

                // Recorded only after drawing, so the same data is not redrawn on the next update.
                currentOverlays.lastSignature = dataSignature
            }

            val currentFocus = if (mobState?.active == true && mobState.currentLatitude != null && mobState.currentLongitude != null) {
                // The focus is chosen in order: live MOB position, then last track point, then
                // first waypoint. If none exists, the camera is only fitted.
                LatLng(mobState.currentLatitude, mobState.currentLongitude)
            } else if (track.isNotEmpty()) {
                LatLng(track.last().latitude, track.last().longitude)
            } else if (waypoints.isNotEmpty()) {
                LatLng(waypoints.first().latitude, waypoints.first().longitude)
            } else {
                null
            }

            // A new recenterToken recentres once; it is then recorded, so a later pan stays put.
            val recenter = recenterToken != currentOverlays.recenteredToken
            currentOverlays.recenteredToken = recenterToken
            if (currentFocus != null && ((followPosition && !isManualMode) || recenter)) {
                // The bearing is used only in course-up mode. It falls back to 0.0 (north up) when
                // the MOB course or the track is missing.
                val bearingDeg = if (mobState?.active == true) {
                    mobState.currentCourseDeg ?: 0.0
                } else {
                    track.lastOrNull()?.bearingDeg ?: 0.0
                }

                // MOB forces zoom 15.5. Otherwise the current zoom is kept if it is closer: 16
                // stays 16, while 10 becomes 14.5.
                val zoomLevel = if (mobState?.active == true) 15.5 else max(currentMap.cameraPosition.zoom, 14.5)
                val target = CameraPosition.Builder()
                    .target(currentFocus)
                    .zoom(zoomLevel)
                    .bearing(if (courseUp) bearingDeg else 0.0)
                    .tilt(0.0)
                    .build()
                // An explicit recenter animates over 1000 ms, and routine follow updates over 700
                // ms.
                currentMap.animateCamera(CameraUpdateFactory.newCameraPosition(target), if (recenter) 1000 else 700)
            } else if (currentOverlays.lastFittedSignature != dataSignature && !isManualMode) {
                // The fit happens once per signature and never in manual mode. It covers track
                // points, waypoints and the MOB target, but not events, photos or measurement
                // points.
                val allPoints = buildList {
                    addAll(track.map { LatLng(it.latitude, it.longitude) })
                    addAll(waypoints.map { LatLng(it.latitude, it.longitude) })
                    if (mobState?.active == true) add(LatLng(mobState.targetLatitude, mobState.targetLongitude))
                }
                // A single point cannot form bounds, so it gets a fixed zoom of 13.5. With no
                // points nothing moves, but the signature is still recorded below.
                if (allPoints.size == 1) {
                    currentMap.setCameraPosition(CameraPosition.Builder().target(allPoints.first()).zoom(13.5).build())
                } else if (allPoints.size >= 2) {
                    // Any exception while building bounds or computing the camera only skips the
                    // fit. The signature is still stored, so the fit is not retried until the data
                    // changes.
                    runCatching {
                        val bounds = LatLngBounds.Builder().apply { allPoints.forEach { include(it) } }.build()
                        val camera = currentMap.getCameraForLatLngBounds(bounds, intArrayOf(80, 80, 80, 80))
                        camera?.let { currentMap.setCameraPosition(it) }
                    }
                }
                currentOverlays.lastFittedSignature = dataSignature
            }
        }
    )
}

/**
 * The stage colour cycle, indexed by the stage's position modulo its size.
 */
private val STAGE_COLORS = intArrayOf(
    Color.rgb(0, 167, 181),
    Color.rgb(48, 92, 190),
    Color.rgb(143, 74, 188),
    Color.rgb(242, 140, 40),
    Color.rgb(43, 155, 100),
    Color.rgb(180, 70, 90)
)

/**
 * Adds the marker to the map and to the list, so the overlay holder can remove it on the next
 * redraw. Nullable notes and captions are passed through as the snippet unchanged.
 */
private fun addMarker(
    list: MutableList<Marker>,
    map: MapLibreMap,
    lat: Double,
    lng: Double,
    title: String,
    snippet: String? = ""
) {
    val marker = map.addMarker(
        MarkerOptions()
            .position(LatLng(lat, lng))
            .title(title)
            .snippet(snippet)
    )
    list.add(marker)
}
