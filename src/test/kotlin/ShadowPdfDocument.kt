// Stand-in for the native PDF writer behind android.graphics.pdf.PdfDocument, which Robolectric does
// not provide (registered in src/test/resources/robolectric.properties): each finished page keeps its
// size and the text drawn on its canvas (Robolectric's legacy Canvas records it); writeTo emits a
// plain PDF of those pages with their text. Bitmaps and shapes are not written.
package pl.dorrivo.mojrejs

import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Replaces PdfDocument's native parts so pages can be started, finished and written on the JVM;
 * the page text is captured in finishPage and serialised by nativeWriteTo.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    /**
     * Finished pages in finish order, each with its size and the text events drawn on its canvas;
     * nativeWriteTo writes them in this order.
     */
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<ShadowCanvas.TextHistoryEvent>>>()

    /**
     * A fixed non-zero handle; this class keeps its state in fields, not behind the handle.
     */
    @Implementation protected fun nativeCreateDocument(): Long = 1L
    @Implementation protected fun nativeFinishPage(document: Long) {}
    @Implementation protected fun nativeClose(document: Long) {}

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowLegacyCanvas>(page.canvas)
        // Copies every recorded text event while the page is still open, before the real
        // finishPage below takes it.
        pages += page.info to (0 until canvas.textHistoryCount).map(canvas::getDrawnTextEvent)
        // @Direct calls PdfDocument's own finishPage, bypassing this shadow so it does not
        // recurse; the real checks on document and page state still run.
        reflector(PdfDocumentReflector::class.java, real).finishPage(page)
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        // Characters above code 255 become '?', since the file is written as ISO-8859-1.
        // Backslashes are escaped first so the ones added for parentheses are not doubled. For
        // example, "Pętla (A)" becomes "P?tla \(A\)".
        fun text(value: String) = value.map { if (it.code > 255) '?' else it }.joinToString("")
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        // Objects 1 to 3 are the catalog, the page tree and the font. Page i then takes object 4 +
        // 2i and its content stream 5 + 2i, so two pages give Kids [4 0 R 6 0 R].
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + it * 2} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        pages.forEachIndexed { index, (info, texts) ->
            val stream = texts.joinToString("\n") { "BT /F1 ${it.paint.textSize} Tf ${it.x} ${info.pageHeight - it.y} Td (${text(it.text)}) Tj ET" }
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + index * 2} 0 R >>"
            // The length is counted in characters; that equals the byte count because every
            // character left is a single ISO-8859-1 byte.
            objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
        }
        val pdf = StringBuilder("%PDF-1.4\n")
        // Each offset is taken before its object is appended, so it points at the "n 0 obj" line
        // the xref needs.
        val offsets = objects.mapIndexed { index, body -> pdf.length.also { pdf.append("${index + 1} 0 obj\n$body\nendobj\n") } }
        val xref = pdf.length
        // The count includes entry 0, the free-list head with generation 65535.
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Every entry comes out exactly 20 bytes: a 10-digit offset, a space, a 5-digit
        // generation, a space, "n", a space and a newline.
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        // One byte per character keeps the offsets and /Length values computed above in step with
        // the bytes written.
        out.write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
    }

    companion object {
        /**
         * Static like the native method it replaces. It returns a raster handle from
         * ShadowLegacyCanvas with no bitmap behind it, so the page's Canvas records drawn text.
         */
        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callStaticMethod(ShadowLegacyCanvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }

    @ForType(PdfDocument::class)
    interface PdfDocumentReflector {
        @Direct fun finishPage(page: PdfDocument.Page)
    }
}
