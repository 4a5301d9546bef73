package pl.dorrivo.mojrejs.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import pl.dorrivo.mojrejs.model.TrackPoint

class ExportManager(private val context: Context) {

    companion object {
        private const val pageWidth = 595
        private const val pageHeight = 842
        private const val margin = 42f
        private const val contentWidth = pageWidth - margin * 2
        private val STAGE_COLORS = intArrayOf(
            0xFF007D8B.toInt(), 0xFFEF6C00.toInt(), 0xFF2E7D32.toInt(), 0xFF6A1B9A.toInt(),
            0xFF1565C0.toInt(), 0xFFC62828.toInt(), 0xFF00838F.toInt(), 0xFF558B2F.toInt()
        )
    }

    data class Artifact(val file: File, val label: String, val mimeType: String)

    private fun drawSailMark(canvas: Canvas, startX: Float, startY: Float, scale: Float) {
        val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        val bluePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF00A7B5.toInt(); style = Paint.Style.FILL }
        val mastPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = 6f * scale; strokeCap = Paint.Cap.ROUND }
        canvas.drawLine(startX, startY, startX, startY + 180f * scale, mastPaint)
        val main = Path().apply { moveTo(startX - 8f * scale, startY + 8f * scale); lineTo(startX - 118f * scale, startY + 150f * scale); lineTo(startX - 8f * scale, startY + 150f * scale); close() }
        canvas.drawPath(main, whitePaint)
        val jib = Path().apply { moveTo(startX + 8f * scale, startY + 30f * scale); lineTo(startX + 82f * scale, startY + 150f * scale); lineTo(startX + 8f * scale, startY + 150f * scale); close() }
        canvas.drawPath(jib, bluePaint)
        val hullRect = RectF(startX - 125f * scale, startY + 145f * scale, startX + 95f * scale, startY + 205f * scale)
        val hullPaint = Paint(bluePaint).apply { style = Paint.Style.STROKE; strokeWidth = 9f * scale }
        canvas.drawArc(hullRect, 5f, 170f, false, hullPaint)
    }

    private fun drawTrackSchematic(canvas: Canvas, track: List<TrackPoint>, rect: RectF) {
        if (track.size < 2) { canvas.drawText("Brak wystarczającego śladu GPS", rect.left + 20f, rect.centerY(), paint(Color.DKGRAY, 12f, true)); return }
        val minLat = track.minOf { it.latitude }; val maxLat = track.maxOf { it.latitude }
        val minLon = track.minOf { it.longitude }; val maxLon = track.maxOf { it.longitude }
        // The floor avoids dividing by zero when every point shares a latitude or longitude; that
        // axis then collapses onto the left or bottom edge.
        val lonRange = (maxLon - minLon).coerceAtLeast(0.000001); val latRange = (maxLat - minLat).coerceAtLeast(0.000001)
        // The stages are sorted by stageId, so colours follow stage order and repeat after eight.
        // Points keep their recorded order within each stage.
        val stages = track.groupBy { it.stageId }.toSortedMap()
        stages.values.forEachIndexed { index, stagePoints ->
            if (stagePoints.size < 2) return@forEachIndexed
            // Latitude is subtracted from the bottom because canvas y grows downward. Each axis is
            // stretched on its own to fill rect.
            val path = Path().apply { moveTo(rect.left + ((stagePoints.first().longitude - minLon) / lonRange).toFloat() * rect.width(), rect.bottom - ((stagePoints.first().latitude - minLat) / latRange).toFloat() * rect.height()); stagePoints.drop(1).forEach { lineTo(rect.left + ((it.longitude - minLon) / lonRange).toFloat() * rect.width(), rect.bottom - ((it.latitude - minLat) / latRange).toFloat() * rect.height()) } }
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = STAGE_COLORS[index % STAGE_COLORS.size]; strokeWidth = 4f; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND })
        }
        fun x(point: TrackPoint) = rect.left + ((point.longitude - minLon) / lonRange).toFloat() * rect.width()
        fun y(point: TrackPoint) = rect.bottom - ((point.latitude - minLat) / latRange).toFloat() * rect.height()
        // The start and end markers come from the whole track, not a stage, and are drawn last so
        // they sit above the lines.
        canvas.drawCircle(x(track.first()), y(track.first()), 7f, Paint().apply { color = 0xFF2B9B64.toInt() })
        canvas.drawCircle(x(track.last()), y(track.last()), 7f, Paint().apply { color = 0xFFD93838.toInt() })
    }

    private fun drawPhoto(canvas: Canvas, path: String?, rect: RectF) {
        // The photo is requested at twice the rect size so it stays sharp when drawn.
        val bitmap = decodeSampled(path, (rect.width() * 2).toInt(), (rect.height() * 2).toInt())
        if (bitmap == null) {
            canvas.drawRoundRect(rect, 10f, 10f, Paint().apply { color = Color.rgb(230, 237, 240) })
            canvas.drawText("Brak zdjęcia", rect.centerX(), rect.centerY(), Paint().apply { color = Color.GRAY; textSize = 11f; textAlign = Paint.Align.CENTER })
            return
        }
        drawBitmapCover(canvas, bitmap, rect)
        bitmap.recycle()
    }

    private fun drawBitmapFit(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
        val source = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
        val target = rect.width() / rect.height().coerceAtLeast(1f)
        // Example: a 400x300 bitmap in a 200x200 rect gets height 150 and is moved down by 25.
        val dst = if (source > target) { val h = rect.width() / source; RectF(rect.left, rect.top + (rect.height() - h) / 2, rect.right, rect.top + (rect.height() - h) / 2 + h) } else { val w = rect.height() * source; RectF(rect.left + (rect.width() - w) / 2, rect.top, rect.left + (rect.width() - w) / 2 + w, rect.bottom) }
        canvas.drawBitmap(bitmap, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    private fun drawBitmapCover(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
        drawBitmapFit(canvas, bitmap, rect)
    }

    private fun decodeSampled(path: String?, targetWidth: Int, targetHeight: Int): Bitmap? {
        if (path.isNullOrBlank()) return null
        val file = File(path)
        if (!file.isFile || file.length() <= 0L) return null
        // The first pass reads only the header, so no pixels are allocated; a file that is not a
        // readable image leaves outWidth at -1 and returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample until the image is within twice the target. Example: a 4000x3000 file
        // with a 400x300 target stops at 8 and decodes 500x375 pixels.
        while (bounds.outWidth / sample > targetWidth * 2 || bounds.outHeight / sample > targetHeight * 2) sample *= 2
        // Decode failures, including out-of-memory errors, become null, so callers draw their
        // placeholder instead of aborting the page.
        return runCatching { BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }) }.getOrNull()
    }

    private fun paint(color: Int, textSize: Float, bold: Boolean = false): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; this.textSize = textSize; typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL) }

    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        // A blank input gives one empty line, so callers always get at least one line.
        if (text.isBlank()) return listOf("")
        val result = mutableListOf<String>()
        // Explicit newlines force breaks, but empty lines produce no output.
        text.lines().forEach { line ->
            var current = ""
            line.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.forEach { word ->
                val candidate = if (current.isBlank()) word else "$current $word"
                // A word wider than maxWidth is split with breakText. The floor of one character
                // keeps the loop moving when even a single glyph does not fit.
                if (paint.measureText(candidate) <= maxWidth) current = candidate else { if (current.isNotBlank()) result += current; if (paint.measureText(word) <= maxWidth) current = word else { var rest = word; while (rest.isNotEmpty()) { val count = paint.breakText(rest, true, maxWidth, null).coerceAtLeast(1); result += rest.take(count); rest = rest.drop(count) }; current = "" } }
            }
            if (current.isNotBlank()) result += current
        }
        return result.ifEmpty { listOf("") }
    }

    private inner class PdfReport(private val output: File) : AutoCloseable {
        /**
         * y is the running baseline on the current page; page and canvas are null until a page is
         * started.
         */
        private val document = PdfDocument(); private var page: PdfDocument.Page? = null; private var canvas: Canvas? = null; private var pageNumber = 0; private var y = margin; private var pageTitle = ""
        private val titlePaint = paint(0xFF061A2B.toInt(), 23f, true); private val headingPaint = paint(0xFF061A2B.toInt(), 16f, true); private val bodyPaint = paint(Color.rgb(35, 45, 55), 10.5f); private val smallPaint = paint(Color.rgb(90, 100, 110), 8.4f); private val labelPaint = paint(Color.rgb(75, 86, 98), 8.6f, true); private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(218, 227, 232); strokeWidth = 1f }

        fun coverPage(title: String, subtitle: String, date: String, photoPath: String?, boat: String, headline: String) {
            // The cover photo is decoded at twice the page size. The overlay keeps the white text
            // readable, and the eight wave lines run from 430 to 696.
            startPage(""); val currentCanvas = canvas ?: return; val cover = RectF(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat()); val photo = decodeSampled(photoPath, 1190, 1684); if (photo != null) { drawBitmapCover(currentCanvas, photo, cover); photo.recycle(); currentCanvas.drawRect(cover, Paint().apply { color = Color.argb(150, 3, 25, 42) }) } else { currentCanvas.drawColor(0xFF061A2B.toInt()); val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(65, 98, 226, 231); style = Paint.Style.STROKE; strokeWidth = 5f }; repeat(8) { line -> val oy = 430f + line * 38f; currentCanvas.drawPath(Path().apply { moveTo(-30f, oy); cubicTo(140f, oy - 45f, 250f, oy + 45f, 420f, oy); cubicTo(520f, oy - 25f, 600f, oy + 20f, 680f, oy) }, wavePaint) }; drawSailMark(currentCanvas, 470f, 105f, 0.85f) }
            val whitePaint = paint(Color.WHITE, 31f, true); val accentPaint = paint(Color.rgb(125, 242, 244), 13f, true); val subtitlePaint = paint(Color.WHITE, 12f)
            // At most three title lines are drawn, at 520, 557 and 594, which keeps them above the
            // subtitle at 645.
            currentCanvas.drawText("MÓJ REJS MAZURY", margin, 76f, accentPaint); wrap(title, whitePaint, contentWidth).take(3).forEachIndexed { index, line -> currentCanvas.drawText(line, margin, 520f + index * 37f, whitePaint) }
            currentCanvas.drawText(subtitle, margin, 645f, subtitlePaint); currentCanvas.drawText(date, margin, 668f, subtitlePaint); if (boat.isNotBlank()) currentCanvas.drawText(boat, margin, 696f, paint(Color.rgb(200, 235, 239), 11f, true))
            val box = RectF(margin, 728f, pageWidth - margin, 785f); currentCanvas.drawRoundRect(box, 15f, 15f, Paint().apply { color = Color.argb(205, 0, 126, 139) }); currentCanvas.drawText(headline, margin + 18f, 764f, paint(Color.WHITE, 19f, true)); footer(cover = true)
        }

        fun newContentPage(title: String) {
            finishCurrentPage(); startPage(title); val currentCanvas = canvas ?: return
            currentCanvas.drawText(title, margin, y, titlePaint)
            currentCanvas.drawLine(margin, y + 10f, pageWidth - margin, y + 10f, Paint(linePaint).apply { color = 0xFF00A7B5.toInt(); strokeWidth = 3f })
            y += 34f
        }

        fun heading(text: String) {
            // This reserves 32 points so a heading is not left alone at the page bottom.
            ensure(32f); canvas?.drawText(text, margin, y, headingPaint); y += 24f
        }
    }
}
