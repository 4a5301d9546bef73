package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import pl.dorrivo.mojrejs.model.AlertSeverity
import pl.dorrivo.mojrejs.model.PhotoLayout
import pl.dorrivo.mojrejs.model.TrackPoint

class ExportManager {

    // Lays out report content on the current PDF page canvas; y is the vertical text cursor.
    inner class PdfReport : AutoCloseable {
        private var canvas: Canvas? = null
        private var y = 0f

        private lateinit var headingPaint: Paint
        private lateinit var bodyPaint: Paint
        private lateinit var smallPaint: Paint
        private lateinit var labelPaint: Paint
        private lateinit var linePaint: Paint

        fun section(text: String) {
            ensure(34f)
            y += 6f
            canvas?.drawText(text, 42f, y, headingPaint)
            canvas?.drawLine(42f, y + 7f, 553f, y + 7f, linePaint)
            y += 25f
        }

        fun paragraph(text: String, small: Boolean = false, indent: Float = 0f) {
            val paint = if (small) smallPaint else bodyPaint
            // 511 is the content width between the 42 and 553 margins. Indentation narrows it so
            // wrapped lines still end at 553.
            val max = 511f - indent
            wrap(text, paint, max).forEach { line ->
                ensure(if (small) 13f else 16f)
                canvas?.drawText(line, 42f + indent, y, paint)
                y += if (small) 12f else 14.5f
            }
        }

        fun bullet(text: String) {
            ensure(18f)
            // The dot sits 3 above the baseline so it lines up with the first text line only.
            canvas?.drawCircle(45f, y - 3f, 2.3f, Paint().apply { color = 0xFF00A7B5.toInt() })
            wrap(text, bodyPaint, 495f).forEachIndexed { index, line ->
                if (index > 0) ensure(15f)
                canvas?.drawText(line, 56f, y, bodyPaint)
                y += 14.5f
            }
        }

        fun keyValue(label: String, value: String) {
            ensure(17f)
            canvas?.drawText(label, 42f, y, labelPaint)
            // The value column starts at 187 with width 366, ending at the 553 margin. A blank
            // value is shown as an em dash.
            wrap(value.ifBlank { "—" }, bodyPaint, 366f).forEachIndexed { index, line ->
                if (index > 0) ensure(15f)
                canvas?.drawText(line, 187f, y, bodyPaint)
                y += 14f
            }
            y += 2f
        }

        fun twoColumnKeyValues(values: List<Pair<String, String>>) {
            values.chunked(2).forEach { pair ->
                ensure(50f)
                pair.forEachIndexed { index, (key, value) ->
                    val x = 42f + index * 255f
                    canvas?.drawRoundRect(RectF(x, y, x + 238f, y + 42f), 9f, 9f, Paint().apply { color = 0xFFF4F8F9.toInt() })
                    canvas?.drawText(key, x + 10f, y + 14f, labelPaint)
                    canvas?.drawText(value.ifBlank { "—" }.take(38), x + 10f, y + 31f, bodyPaint)
                }
                y += 50f
            }
        }

        fun metricGrid(values: List<Pair<String, String>>) {
            values.chunked(3).forEach { row ->
                ensure(66f)
                row.forEachIndexed { index, (title, value) ->
                    val w = (511f - 16f) / 3f
                    val x = 42f + index * (w + 8f)
                    canvas?.drawRoundRect(RectF(x, y, x + w, y + 58f), 12f, 12f, Paint().apply { color = 0xFFEBF6F8.toInt() })
                    canvas?.drawText(title, x + 10f, y + 18f, labelPaint)
                    // Values longer than 17 characters drop to 11 points, and anything past 26
                    // characters is cut.
                    canvas?.drawText(value.take(26), x + 10f, y + 43f, paint(0xFF061A2B.toInt(), if (value.length > 17) 11f else 15f, true))
                }
                y += 67f
            }
        }

        fun metricRow(values: List<Pair<String, String>>) {
            ensure(45f)
            // An empty list draws nothing but still advances y by 42.
            val w = 511f / values.size
            values.forEachIndexed { index, (title, value) ->
                val x = 42f + index * w
                canvas?.drawText(title, x, y, labelPaint)
                canvas?.drawText(value, x, y + 18f, paint(0xFF061A2B.toInt(), 12f, true))
            }
            y += 42f
        }

        fun compactRow(left: String, right: String) {
            ensure(17f)
            canvas?.drawText(left, 42f, y, smallPaint)
            canvas?.drawText(right.take(77), 162f, y, bodyPaint)
            y += 16f
        }

        fun cardTitle(title: String, subtitle: String = "") {
            ensure(34f)
            canvas?.drawRoundRect(RectF(42f, y - 5f, 553f, y + 28f), 9f, 9f, Paint().apply { color = 0xFFF2F7F9.toInt() })
            canvas?.drawText(title.take(68), 53f, y + 10f, paint(0xFF061A2B.toInt(), 11.5f, true))
            if (subtitle.isNotBlank()) {
                val p = Paint(smallPaint).apply { textAlign = Paint.Align.RIGHT }
                // The subtitle is right-aligned 11 inside the card's right edge.
                canvas?.drawText(subtitle.take(48), 542f, y + 10f, p)
            }
            y += 39f
        }

        /**
         * Detail is capped at three lines, so the height is 37 plus 11 per line. For example, 3
         * lines need 70. The connector runs from 7 above the cursor to 9 short of the next item's
         * cursor.
         */
        fun timelineItem(time: String, title: String, detail: String) {
            val detailLines = if (detail.isBlank()) emptyList() else wrap(detail, smallPaint, 406f).take(3)
            val needed = 37f + detailLines.size * 11f
            ensure(needed)
            val c = canvas ?: return
            val top = y - 7f
            val bottom = y + needed - 9f
            c.drawLine(119f, top, 119f, bottom, Paint().apply { color = 0xFFC4D8DC.toInt(); strokeWidth = 2f })
            c.drawCircle(119f, y + 3f, 5f, Paint().apply { color = 0xFF00A7B5.toInt() })
            c.drawText(time.take(17), 42f, y + 6f, smallPaint)
            c.drawText(title.take(70), 136f, y + 6f, paint(0xFF061A2B.toInt(), 10.5f, true))
            detailLines.forEachIndexed { index, line ->
                c.drawText(line, 136f, y + 22f + index * 11f, smallPaint)
            }
            y += needed
        }

        fun alert(
            severity: AlertSeverity,
            title: String,
            description: String,
            validity: String
        ) {
            val color = when (severity) {
                AlertSeverity.RED -> 0xFFD93838.toInt()
                AlertSeverity.ORANGE -> 0xFFF28C28.toInt()
                AlertSeverity.YELLOW -> 0xFFB78300.toInt()
                AlertSeverity.INFO -> 0xFF00A7B5.toInt()
            }
            val lines = wrap(description, bodyPaint, 487f).take(6)
            // The height grows 13 per description line, capped at six lines, giving at most 136.
            // The tinted box stops 8 short of that to leave a gap before the next block.
            val height = 58f + lines.size * 13f
            ensure(height)
            val rect = RectF(42f, y, 553f, y + height - 8f)
            // An alpha of 28 out of 255 gives a faint tint of the severity colour behind the text.
            canvas?.drawRoundRect(rect, 10f, 10f, Paint().apply { this.color = Color.argb(28, Color.red(color), Color.green(color), Color.blue(color)) })
            canvas?.drawRect(RectF(rect.left, rect.top, rect.left + 6f, rect.bottom), Paint().apply { this.color = color })
            canvas?.drawText("${severity.name} • ${title}".take(75), 58f, y + 21f, paint(color, 11f, true))
            lines.forEachIndexed { index, line ->
                canvas?.drawText(line, 58f, y + 39f + index * 13f, bodyPaint)
            }
            canvas?.drawText(validity.take(90), 58f, rect.bottom - 10f, smallPaint)
            y += height
        }

        fun checkItem(checked: Boolean, label: String) {
            ensure(23f)
            val box = RectF(42f, y - 11f, 55f, y + 2f)
            // The fill is drawn before the stroke so the outline stays visible over it.
            canvas?.drawRoundRect(box, 3f, 3f, Paint().apply { color = if (checked) 0xFF2B9B64.toInt() else 0xFFFFFFFF.toInt(); style = Paint.Style.FILL })
            canvas?.drawRoundRect(box, 3f, 3f, Paint().apply { color = if (checked) 0xFF2B9B64.toInt() else 0xFF8C969E.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f })
            if (checked) canvas?.drawText("✓", 44f, y, paint(0xFFFFFFFF.toInt(), 10f, true))
            canvas?.drawText(label.take(90), 65f, y, bodyPaint)
            y += 22f
        }

        /**
         * A recycled bitmap cannot be drawn, so both a missing and a recycled bitmap fall back to
         * the GPS schematic and a red notice.
         */
        fun map(bitmap: Bitmap?, track: List<TrackPoint>, caption: String, height: Float = 430f) {
            ensure(height + 32f)
            val rect = RectF(42f, y, 553f, y + height)
            if (bitmap != null && !bitmap.isRecycled) {
                canvas?.drawBitmap(bitmap, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            } else {
                canvas?.drawRoundRect(rect, 12f, 12f, Paint().apply { color = 0xFFF2F7F9.toInt() })
                val c = canvas ?: return
                drawTrackSchematic(c, track, RectF(rect.left + 16f, rect.top + 16f, rect.right - 16f, rect.bottom - 16f))
                canvas?.drawText("MAPA BAZOWA NIEDOSTĘPNA — SCHEMAT GPS", rect.left + 15f, rect.top + 23f, paint(0xFFD93838.toInt(), 9f, true))
            }
            // The border is drawn last so it sits on top of the bitmap or schematic edges.
            canvas?.drawRoundRect(rect, 12f, 12f, Paint().apply { color = 0xFFBECDD3.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f })
            y = rect.bottom + 15f
            paragraph(caption, small = true)
        }

        fun photo(path: String?, height: Float, caption: String) {
            ensure(height + 32f)
            val rect = RectF(42f, y, 553f, y + height)
            // A null canvas returns before y advances, so no space is used.
            val c = canvas ?: return
            drawPhoto(c, path, rect)
            y = rect.bottom + 14f
            if (caption.isNotBlank()) {
                val p = Paint(smallPaint).apply { textAlign = Paint.Align.CENTER }
                // 297.5 is the midpoint of the 42 to 553 content band.
                canvas?.drawText(caption.take(90), 297.5f, y, p)
                y += 17f
            }
        }

        fun photoGrid(photos: List<PhotoDescriptor>, layout: PhotoLayout) {
            val columns = when (layout) {
                PhotoLayout.ONE -> 1
                PhotoLayout.TWO, PhotoLayout.FOUR -> 2
            }
            val height = when (layout) {
                PhotoLayout.ONE -> 430f
                PhotoLayout.TWO -> 180f
                PhotoLayout.FOUR -> 122f
            }
            val gap = 12f
            // With two columns the cell width is (511 - 12) / 2 = 249.5. FOUR reuses two columns
            // with shorter 122-point cells, so four photos fill two rows.
            val cell = (511f - gap * (columns - 1)) / columns
            photos.chunked(columns).forEach { row ->
                ensure(height + 42f)
                row.forEachIndexed { index, photo ->
                    val x = 42f + index * (cell + gap)
                    val rect = RectF(x, y, x + cell, y + height)
                    // A null canvas returns from the whole grid, leaving y where the current row
                    // started.
                    canvas?.let { drawPhoto(it, photo.path, rect) } ?: return
                    val captionLines = wrap(photo.caption, smallPaint, cell).take(2)
                    val p = Paint(smallPaint).apply { textAlign = Paint.Align.CENTER }
                    captionLines.forEachIndexed { lineIndex, caption ->
                        canvas?.drawText(caption, rect.centerX(), rect.bottom + 13f + lineIndex * 10f, p)
                    }
                }
                y += height + 38f
            }
        }

    }
}
