package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.snapshotter.MapSnapshot
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.ExportTemplate
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.UiSettings
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.VoyageEvent

class ExportManager {

    companion object

    private fun drawMob(report: PdfReport, details: VoyageDetails) {
        // Returning early avoids adding an empty page.
        if (details.mobIncidents.isEmpty()) return
        report.newContentPage("Incydenty MOB")
        details.mobIncidents.forEachIndexed { index, incident ->
            report.cardTitle(
                "MOB ${index + 1} — ${incident.status.name}",
                Formatters.dateTime(incident.startedAt)
            )
            report.keyValue(
                "Pozycja alarmowa", coordinate(incident.targetLatitude, incident.targetLongitude)
            )
            report.keyValue("Dokładność GPS", "±${incident.targetAccuracyM.toInt()} m")
            report.keyValue(
                "Czas trwania",
                incident.resolvedAt?.let { Formatters.duration(it - incident.startedAt) }
                    ?: "aktywny")
            report.keyValue("Droga powrotna", "${incident.returnDistanceM.toInt()} m")
            report.keyValue(
                "Najmniejsza odległość",
                incident.minimumDistanceM?.let { "${it.toInt()} m" } ?: "—")
            if (incident.notes.isNotBlank()) report.paragraph(incident.notes, size = 12f)
            report.spacer(10f)
        }
    }

    private fun drawChecklist(report: PdfReport, details: VoyageDetails) {
        if (details.checklist.isEmpty()) return
        report.newContentPage("Checklista bezpieczeństwa")
        // Items are printed in their order value, not in list order.
        details.checklist.sortedBy { it.order }.forEach {
            report.checkItem(
                it.checked, it.label
            )
        }
    }

    private fun drawSelectedPhotos(
        report: PdfReport,
        details: VoyageDetails,
        ui: UiSettings,
        maxPhotos: Int
    ) {
        // Without cover photos, fall back to the first eight photos of the voyage.
        val sourcePhotos =
            if (ui.includeAllPhotosInPdf) details.photos
            else details.photos.filter { it.isCover }.ifEmpty { details.photos.take(8) }
        // The cap applies after the cover fallback. Captions fall back to the event title, then a
        // fixed text.
        val photos = sourcePhotos.take(maxPhotos).map { photo ->
            val event = details.events.firstOrNull { it.id == photo.eventId }
            PhotoDescriptor(
                photo.path,
                "${photo.caption.ifBlank { event?.title ?: "Zdjęcie z rejsu" }} • ${
                    Formatters.dateTime(
                        photo.takenAt
                    )
                }${
                    if (photo.latitude != null && photo.longitude != null)
                        " • ${coordinate(photo.latitude!!, photo.longitude!!)}"
                    else ""
                }",
                photo.takenAt
            )
        }
        // No gallery page is added when there are no photos.
        if (photos.isEmpty()) return
        report.newContentPage(if (ui.exportTemplate == ExportTemplate.ALBUM) "Album rejsu" else "Galeria rejsu")
        report.photoGrid(photos, ui.photoLayout)
    }

    private suspend fun createPosterFile(
        file: File,
        details: VoyageDetails
    ) {
        val map =
            details.track.takeIf { it.isNotEmpty() }
                ?.let { renderMap(it, details.events, details.photos) }
        withContext(Dispatchers.IO) {
            writePoster(file, details, map)
        }
        // Recycled only after writePoster has returned, since the poster is drawn from this
        // bitmap.
        map?.recycle()
    }

    private suspend fun renderMap(
        track: List<TrackPoint>,
        events: List<VoyageEvent>,
        photos: List<EventPhoto>
    ): Bitmap? {
        if (track.isEmpty()) return null
        // On timeout this yields null, and the poster is then written without a map.
        return withTimeoutOrNull(18_000.milliseconds) {
            // The snapshot is taken on the main thread; the timeout above still bounds how long
            // the caller waits.
            withContext(Dispatchers.Main.immediate) {
                snapshotMap(track, events, photos)
            }
        }
    }

    private fun decorateSnapshot(
        snapshot: MapSnapshot,
        track: List<TrackPoint>,
        events: List<VoyageEvent>,
        photos: List<EventPhoto>
    ): Bitmap {
        // The copy gives a mutable ARGB_8888 bitmap, because a Canvas cannot draw onto an
        // immutable one.
        val bitmap = snapshot.bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        val route = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 10f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val stageColors = intArrayOf(
            Color.rgb(0, 167, 181),
            Color.rgb(48, 92, 190),
            Color.rgb(143, 74, 188),
            Color.rgb(242, 140, 40),
            Color.rgb(43, 155, 100),
            Color.rgb(180, 70, 90)
        )
        // Each stage is drawn as a white halo with a coloured line on top.
        track.groupBy { it.stageId }.toSortedMap().values.forEachIndexed { index, stage ->
            if (stage.size < 2) return@forEachIndexed
            val path = Path()
            stage.forEachIndexed { pointIndex, point ->
                val pixel =
                    snapshot
                        .pixelForLatLng(LatLng(point.latitude, point.longitude))
                val x = pixel.x
                val y = pixel.y
                if (pointIndex == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // The 10 px white stroke goes first, so the 5 px coloured stroke on top leaves a 2.5
            // px white edge on each side.
            canvas.drawPath(path, route)
            // Colours cycle, so the seventh stage reuses the first colour.
            val selectedColor = stageColors[index % stageColors.size]
            canvas.drawPath(
                path,
                Paint(route).apply {
                    color = selectedColor
                    strokeWidth = 5f
                }
            )
        }
        // Start and end come from the whole track, not per stage. They are drawn after the routes
        // so they sit on top, and events and photos are drawn later still.
        track
            .firstOrNull()
            ?.let {
                decorateSnapshotMarker(
                    snapshot,
                    canvas, it.latitude, it.longitude, Color.rgb(43, 155, 100), 10f, "S"
                )
            }
        track
            .lastOrNull()
            ?.let {
                decorateSnapshotMarker(
                    snapshot,
                    canvas, it.latitude, it.longitude, Color.rgb(217, 56, 56), 10f, "K"
                )
            }
        events
            .filter { it.latitude != null && it.longitude != null }
            .forEach {
                decorateSnapshotMarker(
                    snapshot,
                    canvas, it.latitude!!, it.longitude!!, Color.rgb(242, 140, 40), 7f
                )
            }
        photos
            .filter { it.latitude != null && it.longitude != null }
            .forEach {
                decorateSnapshotMarker(
                    snapshot,
                    canvas, it.latitude!!, it.longitude!!, Color.rgb(63, 81, 181), 5f
                )
            }
        return bitmap
    }

    private fun decorateSnapshotMarker(
        snapshot: MapSnapshot,
        canvas: Canvas,
        lat: Double,
        lon: Double,
        color: Int,
        radius: Float,
        label: String? = null
    ) {
        val p = snapshot.pixelForLatLng(LatLng(lat, lon))
        val x = p.x
        val y = p.y
        // A white disc 3 px larger than the marker gives it a 3 px outline.
        canvas.drawCircle(
            x, y,
            radius + 3f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
        canvas.drawCircle(
            p.x,
            p.y, radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        if (!label.isNullOrBlank()) {
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = Color.WHITE
                // For the radius-10 start and end markers this gives 13 px text.
                textSize = radius * 1.3f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            // Lowering the baseline by 0.35 of the text size roughly centres the glyph on the
            // marker.
            canvas.drawText(label, p.x, p.y + textPaint.textSize * 0.35f, textPaint)
        }
    }

    /**
     * Requires a non-empty track, because minOf and maxOf throw on an empty list. A single point
     * still gets a non-degenerate box: zero extent is padded to 0.0025 degrees on each side, while
     * a 0.1-degree span gets 0.012.
     */
    private fun mapBounds(track: List<TrackPoint>): LatLngBounds {
        val south = track.minOf { it.latitude }
        val north = track.maxOf { it.latitude }
        val west = track.minOf { it.longitude }
        val east = track.maxOf { it.longitude }
        // Pad the track extent by 12%, but never less than 0.0025 degrees.
        val latPad = ((north - south) * 0.12).coerceAtLeast(0.0025)
        val lngPad = ((east - west) * 0.12).coerceAtLeast(0.0025)
        return LatLngBounds.from(north + latPad, east + lngPad, south - latPad, west - lngPad)
    }
}
