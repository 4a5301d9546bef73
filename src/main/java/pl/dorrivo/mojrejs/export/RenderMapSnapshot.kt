package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import org.maplibre.android.snapshotter.MapSnapshotter
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.VoyageEvent

/**
 * Suspends until the snapshot is decorated, fails or is cancelled. Every failure path returns
 * null.
 */
internal suspend fun ExportManager.renderMapSnapshot(
    scope: CoroutineScope,
    track: List<TrackPoint>,
    events: List<VoyageEvent>,
    photos: List<EventPhoto>
): Bitmap? = suspendCancellableCoroutine { cont ->
    val bounds = mapBounds(track)
    // The snapshot is 1200x760 at pixel ratio 1, with 44 px padding around the track bounds.
    val options = MapSnapshotter.Options(1200, 760)
        .withStyle("https://tiles.openfreemap.org/styles/liberty")
        .withRegion(bounds)
        .withPadding(44, 44, 44, 44)
        .withPixelRatio(1f)
        .withAttribution(true)
        .withLogo(false)
    val snapshotter = MapSnapshotter(context, options)
    // The handler is registered before start, so a cancellation during rendering also cancels the
    // snapshotter.
    cont.invokeOnCancellation(RenderMapCancelHandler(scope, snapshotter))
    snapshotter.start(
        RenderMapReadyCallback(
            scope = scope,
            continuation = cont,
            manager = this,
            track = track,
            events = events,
            photos = photos
        ),
        RenderMapErrorCallback(cont)
    )
}
