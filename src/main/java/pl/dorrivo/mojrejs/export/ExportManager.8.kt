package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.WeatherSnapshot

class ExportManager {

    /**
     * Holds the page state for one PdfDocument and writes it to output on close, so use it in a
     * `use` block or call close before reading the file.
     */
    private data class PhotoDescriptor(val path: String, val caption: String, val timestamp: Long)
    internal data class Timeline(val time: Long, val title: String, val detail: String)

    private inner class PdfReport(
        private val output: File,
        private val document: PdfDocument,
        private val smallPaint: Paint,
        private val labelPaint: Paint,
        private val linePaint: Paint,
    ) : AutoCloseable {
        private var pageNumber = 0
        private var page: PdfDocument.Page? = null
        private var canvas: Canvas? = null
        private var y = 0f
        private var pageTitle = ""

        /**
         * This does not finish the open page, so callers must call finishCurrentPage first,
         * because PdfDocument allows only one started page at a time.
         */
        private fun startPage(title: String) {
            // Incremented before the PageInfo is built, so page numbers start at 1.
            pageNumber++
            pageTitle = title
            page = document.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            )
            canvas = page?.canvas
            // Content starts at 42 pt, below the header line drawn at 24 pt.
            y = 42f

            if (title.isNotBlank()) {
                canvas?.drawText(
                    "MÓJ REJS MAZURY",
                    42f,
                    24f,
                    paint(COLOR_PRIMARY, 7.8f, bold = true),
                )
                canvas?.drawText(title.take(70), 553f, 24f, Paint(smallPaint).apply {
                    textAlign = Paint.Align.RIGHT
                })
            }
        }

        fun weatherChart(data: List<WeatherSnapshot>) {
            ensure(250f)
            val chart = RectF(52f, y + 20f, 543f, y + 210f)
            canvas?.drawRoundRect(RectF(42f, y, 553f, y + 230f), 12f, 12f, Paint().apply {
                color = Color.rgb(246, 249, 250)
            })
            canvas?.drawText("Wiatr i porywy [kn]", 54f, y + 16f, labelPaint)
            // Each snapshot contributes its gust, or its speed when there is no gust. The scale
            // never drops below 10 kn, and an empty list also gives 10.
            val maxV = data.mapNotNull { it.windGustKn ?: it.windSpeedKn }.maxOrNull()?.coerceAtLeast(10.0) ?: 10.0
            for (i in 0..4) {
                val yy = chart.bottom - chart.height() * i / 4f
                canvas?.drawLine(chart.left, yy, chart.right, yy, Paint(linePaint).apply { color = Color.rgb(220, 229, 232) })
                // With maxV 20 the five grid labels read 0, 5, 10, 15 and 20.
                canvas?.drawText(String.format(Locale.US, "%.0f", maxV * i / 4.0), 42f, yy + 3f, smallPaint)
            }
            drawSeries(data, chart, maxV, { it.windSpeedKn }, COLOR_PRIMARY, 3f)
            drawSeries(data, chart, maxV, { it.windGustKn }, COLOR_WARNING, 3f)
            canvas?.drawText("— wiatr", chart.left, chart.bottom + 18f, paint(COLOR_PRIMARY, 8.5f, bold = true))
            canvas?.drawText("— porywy", chart.left + 75f, chart.bottom + 18f, paint(COLOR_WARNING, 8.5f, bold = true))
            y += 242f
        }

        // Draws one line series; snapshots without a value are skipped.
        private fun drawSeries(
            snapshots: List<WeatherSnapshot>,
            chart: RectF,
            maxValue: Double,
            select: (WeatherSnapshot) -> Double?,
            color: Int,
            stroke: Float,
        ) {
            val path = Path()
            var started = false
            snapshots.forEachIndexed { index, snapshot ->
                val value = select(snapshot) ?: return@forEachIndexed
                // The x position comes from the index in the full list, so skipped snapshots keep
                // their time slot. With 5 snapshots and a 491 pt width the step is 122.75 pt. A
                // single snapshot is pinned to the left edge to avoid dividing by zero.
                val x = chart.left + if (snapshots.size <= 1) 0f else chart.width() * index / (snapshots.size - 1)
                val yy = chart.bottom - (value / maxValue).toFloat() * chart.height()
                if (!started) {
                    path.moveTo(x, yy)
                    started = true
                } else {
                    path.lineTo(x, yy)
                }
            }
            canvas?.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                this.strokeWidth = stroke
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            })
        }

        fun notice(text: String) {
            ensure(90f)
            val lines = wrap(text, smallPaint, 483f)
            // Three wrapped lines give 35 + 36 = 71 pt for the box, and y then moves down 79 pt.
            val h = 35f + lines.size * 12f
            canvas?.drawRoundRect(RectF(42f, y, 553f, y + h), 10f, 10f, Paint().apply {
                color = Color.rgb(255, 247, 231)
            })
            canvas?.drawText("WAŻNE", 56f, y + 20f, paint(COLOR_WARNING, 9f, bold = true))
            lines.forEachIndexed { index, line ->
                canvas?.drawText(line, 56f, y + 38f + index * 12f, smallPaint)
            }
            y += h + 8f
        }

        fun spacer(value: Float) { y += value }

        fun posterPage(details: VoyageDetails, map: Bitmap?) {
            // The open content page has to be finished before the poster page can start.
            finishCurrentPage()
            pageNumber++
            page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
            // The canvas field stays null here, so footer skips this page when it is finished.
            val c = page?.canvas ?: return
            val voyage = details.voyage
            val stats = statistics(details)
            c.drawColor(COLOR_DARK)
            
            c.drawRect(RectF(20f, 20f, PAGE_WIDTH - 20f, PAGE_HEIGHT - 20f), Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                // Set after color, because setting the color also replaces the alpha.
                alpha = 20
                strokeWidth = 1.5f
                style = Paint.Style.STROKE
            })

            val titlePaint = paint(Color.WHITE, 34f, bold = true)
            c.drawText(voyage.title.uppercase(Locale.ROOT), 50f, 80f, titlePaint)
            c.drawText("MOJA MAZURSKA PRZYGODA", 50f, 110f, paint(COLOR_PRIMARY, 14f, bold = true))

            val mapRect = RectF(50f, 135f, PAGE_WIDTH - 50f, 520f)
            if (map != null) {
                drawBitmapCover(c, map, mapRect)
            } else {
                c.drawRoundRect(mapRect, 10f, 10f, Paint().apply { color = Color.argb(40, 255, 255, 255) })
                drawTrackSchematic(c, details.track, mapRect)
            }
            // The outline is drawn last so it sits over the map or the schematic.
            c.drawRoundRect(mapRect, 10f, 10f, Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2.5f })

            var currentY = 565f
            val labelPaint = paint(COLOR_PRIMARY, 10f, bold = true)
            val valuePaint = paint(Color.WHITE, 12f)

            fun entry(label: String, value: String, x: Float, y: Float) {
                c.drawText(label.uppercase(Locale.ROOT), x, y, labelPaint)
                c.drawText(value, x, y + 22f, valuePaint)
            }

            entry("Termin", voyageDateRange(voyage), 50f, currentY)
            entry("Trasa", routeLabel(voyage).ifBlank { "Szlak Wielkich Jezior" }, 300f, currentY)
            currentY += 60f
            entry("Łódź", details.boat?.let { "${it.name} (${it.model})" } ?: "—", 50f, currentY)
            entry("Kapitan", voyage.captain.ifBlank { "—" }, 300f, currentY)
            currentY += 60f

            if (voyage.notes.isNotBlank()) {
                c.drawText("WSPOMNIENIA", 50f, currentY, labelPaint)
                val lines = wrap(voyage.notes, paint(Color.WHITE, 10f), PAGE_WIDTH - 100f)
                lines.take(5).forEachIndexed { i, line ->
                    c.drawText(line, 50f, currentY + 20f + i * 14f, paint(Color.WHITE, 10f))
                }
                currentY += 100f
            }

            // (595 − 100) / 4 = 123.75 pt per column. The first cell is centred at 111.875 pt.
            val statsWidth = (PAGE_WIDTH - 100f) / 4f
            // The stats row is fixed at 732 pt, whatever the notes block above used.
            currentY = PAGE_HEIGHT - 110f
            // Draws one centred cell of the four-column statistics row.
            fun stat(label: String, value: String, index: Int) {
                val x = index * statsWidth + 50f
                c.drawText(label, statsWidth / 2f + x, currentY, Paint(smallPaint).apply { color = COLOR_PRIMARY; textAlign = Paint.Align.CENTER; textSize = 10f })
                c.drawText(value, statsWidth / 2f + x, currentY + 28f, paint(Color.WHITE, 18f, bold = true).apply { textAlign = Paint.Align.CENTER })
            }
            stat("DYSTANS", Formatters.distance(stats.distanceM), 0)
            stat("W RUCHU", Formatters.duration(stats.movingDurationMs), 1)
            stat("ŚLAD GPS", "${details.track.size} pkt", 2)
            stat("ZDJĘCIA", "${details.photos.size}", 3)

            drawSailMark(c, PAGE_WIDTH - 80f, PAGE_HEIGHT - 120f, 0.35f)
            c.drawText("MÓJ REJS MAZURY", PAGE_WIDTH - 50f, PAGE_HEIGHT - 50f, paint(COLOR_PRIMARY, 9f, bold = true).apply { textAlign = Paint.Align.RIGHT })
        }

        // Opens a new content page when there is no page yet or the requested space does not fit.
        private fun ensure(required: Float) {
            if (page == null) {
                newContentPage("Dziennik rejsu")
            }
            // Content must end by 796 pt, leaving room for the footer baseline at 824 pt.
            if (y + required > 796f) {
                newContentPage(pageTitle.ifBlank { "Dziennik rejsu" })
            }
        }

        private fun finishCurrentPage() {
            page?.let { started ->
                footer(onCover = false)
                document.finishPage(started)
            }
            page = null
            canvas = null
        }

        private fun footer(onCover: Boolean) {
            val c = canvas ?: return
            val color = if (onCover) Color.argb(210, 255, 255, 255) else Color.rgb(105, 115, 124)
            c.drawText(
                "Mój Rejs Mazury • wygenerowano lokalnie • strona $pageNumber",
                PAGE_WIDTH / 2f,
                PAGE_HEIGHT - 18f,
                paint(color, 7.5f).apply { textAlign = Paint.Align.CENTER },
            )
        }

        @Throws(IOException::class)
        override fun close() {
            // The open page must be finished before writeTo, or it is not written.
            finishCurrentPage()
            output.parentFile?.mkdirs()
            FileOutputStream(output).use { document.writeTo(it) }
            document.close()
        }
    }

    companion object {
        /**
         * A4 in PostScript points (1/72 inch), the unit PdfDocument uses.
         */
        private const val PAGE_WIDTH = 595
        private const val PAGE_HEIGHT = 842

        private const val COLOR_PRIMARY = 0xFF00A7B5.toInt()
        private const val COLOR_WARNING = 0xFFF28C28.toInt()
        private const val COLOR_DARK = 0xFF061A2B.toInt()
    }
}
