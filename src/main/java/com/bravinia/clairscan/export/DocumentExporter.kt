/*
 * Turns a scanned document into export files: an image-only PDF, a searchable PDF with a hidden
 * OCR text layer over each page image, a text-only A4 PDF, a DOCX, or one JPEG or PNG per page.
 * export checks the input, creates a fresh folder, and dispatches by format to one private writer,
 * which shares an ordered warning set with the pdfText helper. pageSize fits each image's aspect
 * ratio to A4 points, and withBitmap decodes a page image and recycles it after use. The
 * searchable writer uses PDFBox, while the image and clean-text writers use Android's PdfDocument,
 * where every started page must be finished before writeTo.
 */
package com.bravinia.clairscan.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.data.ScanPage
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.math.max

class DocumentExporter(context: Context) {
    /**
     * Keeps the application context, so the exporter never holds on to the shorter-lived context
     * that the caller passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Throws IllegalArgumentException for a document with no pages, and for DOCX or CLEAN_TEXT_PDF
     * when no page has non-blank exportText; the result's file name is the single document file,
     * or the first page file for the image formats.
     */
    fun export(document: ScanDocument, format: ExportFormat): ExportResult {
        require(document.pages.isNotEmpty()) { "Document has no pages" }
        if (format == ExportFormat.DOCX || format == ExportFormat.CLEAN_TEXT_PDF) {
            require(document.pages.any { it.exportText.isNotBlank() }) { "No recognized text to export" }
        }
        // A random subfolder per call means two exports with the same title never overwrite each
        // other; a mkdirs failure is accepted when the folder already exists.
        val folder = File(appContext.filesDir, "exports/${UUID.randomUUID()}").apply {
            if (!mkdirs() && !isDirectory) throw IOException("Cannot create export folder")
        }
        val base = safeFileName(document.title)
        // An insertion-ordered set, so a message added once per page, such as the missing-position
        // warning, is reported only once.
        val warnings = linkedSetOf<String>()
        val files = when (format) {
            ExportFormat.DOCX,
            ExportFormat.PDF,
            ExportFormat.SEARCHABLE_PDF,
            ExportFormat.CLEAN_TEXT_PDF -> {
                // Each document format yields exactly one file named after the sanitized title;
                // the inner when repeats the dispatch for these four formats.
                listOf(folder.resolve("$base.${format.extension}").also { file ->
                    when (format) {
                        ExportFormat.DOCX -> file.outputStream().use { DocxWriter.write(document, it) }
                        ExportFormat.PDF -> exportImagePdf(document, file)
                        ExportFormat.SEARCHABLE_PDF -> exportSearchablePdf(document, file, warnings)
                        ExportFormat.CLEAN_TEXT_PDF -> exportCleanTextPdf(document, file)
                        else -> error("Unexpected document export")
                    }
                })
            }
            ExportFormat.JPEG, ExportFormat.PNG -> exportImages(document, folder, base, format)
        }
        return ExportResult(files, format.mimeType, files.first().name, warnings.toList())
    }

    private fun exportImages(
        document: ScanDocument,
        folder: File,
        base: String,
        format: ExportFormat
    ): List<File> = document.pages.mapIndexed { index, page ->
        val suffix = if (document.pages.size == 1) "" else "-page-${(index + 1).toString().padStart(3, '0')}"
        val file = folder.resolve("$base$suffix.${format.extension}")
        if (format == ExportFormat.JPEG) {
            // JPEG output copies the stored page file byte for byte, without decoding or
            // re-encoding it.
            File(page.imagePath).inputStream().use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
        } else {
            // PNG output decodes the page and re-encodes it losslessly; the quality value has no
            // effect for PNG.
            withBitmap(page) { bitmap ->
                file.outputStream().use { output ->
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw IOException("Cannot encode PNG image")
                    }
                }
            }
        }
        file
    }

    private fun exportImagePdf(document: ScanDocument, target: File) {
        val pdf = PdfDocument()
        try {
            // Produces one PDF page per scan page, with the bitmap stretched over the full page
            // rectangle computed by pageSize.
            document.pages.forEachIndexed { index, page ->
                val (pageWidth, pageHeight) = pageSize(page)
                val pdfPage = pdf.startPage(
                    PdfDocument.PageInfo.Builder(pageWidth.toInt(), pageHeight.toInt(), index + 1).create()
                )
                try {
                    pdfPage.canvas.drawColor(Color.WHITE)
                    withBitmap(page) { bitmap ->
                        pdfPage.canvas.drawBitmap(
                            bitmap,
                            null,
                            RectF(0f, 0f, pageWidth, pageHeight),
                            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                        )
                    }
                } finally {
                    // Finishing the page in finally keeps PdfDocument consistent when decoding
                    // throws; the exception then reaches the outer finally, which closes the
                    // document.
                    pdf.finishPage(pdfPage)
                }
            }
            target.outputStream().use(pdf::writeTo)
        } finally {
            pdf.close()
        }
    }

    private fun exportSearchablePdf(
        document: ScanDocument,
        target: File,
        warnings: MutableSet<String>
    ) {
        // PDFBox on Android must be initialized with a context before it loads fonts or resources.
        PDFBoxResourceLoader.init(appContext)
        PDDocument().use { pdf ->
            pdf.documentInformation.title = document.title
            pdf.documentInformation.creator = "Clair Scan"
            // The font is loaded once and shared by every page and word in this document.
            val font = loadPdfFont(pdf)
            document.pages.forEach { page ->
                val (pageWidth, pageHeight) = pageSize(page)
                val pdfPage = PDPage(PDRectangle(pageWidth, pageHeight))
                pdf.addPage(pdfPage)
                // JPEGFactory reads the stored page file as JPEG data and embeds it in the PDF.
                val image = File(page.imagePath).inputStream().use { input ->
                    JPEGFactory.createFromStream(pdf, input)
                }
                // The image is drawn first, so the invisible text that follows lies over it in the
                // same content stream.
                PDPageContentStream(pdf, pdfPage).use { content ->
                    content.drawImage(image, 0f, 0f, pageWidth, pageHeight)
                    // Converts image pixels to page points; for example, a 2480-pixel-wide image
                    // on a 595-point page gives scaleX of about 0.24.
                    val scaleX = pageWidth / page.imageWidth
                    val scaleY = pageHeight / page.imageHeight
                    if (page.words.isNotEmpty()) {
                        page.words.forEach { word ->
                            val text = pdfText(word.text, font, warnings)
                            // Only left and bottom are clamped to the image, so the width and font
                            // size can still come from a right or top edge outside it.
                            val left = word.left.coerceIn(0f, page.imageWidth.toFloat())
                            val bottom = word.bottom.coerceIn(0f, page.imageHeight.toFloat())
                            val width = (word.right - left) * scaleX
                            // Glyph size is 80% of the box height in points, with a floor of 1; a
                            // 40-pixel box at scaleY 0.24 gives about 7.7 points.
                            val fontSize = max(1f, (word.bottom - word.top) * scaleY * 0.8f)
                            // The negated comparison also skips a NaN width, not just zero or
                            // negative widths.
                            if (text.isBlank() || !(width > 0f)) return@forEach
                            // The PDF y axis grows upward, so the image bottom is flipped, and the
                            // baseline is lifted by 16% of the size to leave room for descenders.
                            content.drawInvisibleText(
                                font,
                                text,
                                x = left * scaleX,
                                y = pageHeight - bottom * scaleY + fontSize * 0.16f,
                                size = fontSize,
                                width = width
                            )
                        }
                    } else if (page.recognizedText.isNotBlank()) {
                        // Without word boxes, the lines are stacked from the top-left inside a
                        // 24-point margin, so search works but highlight positions are only
                        // approximate.
                        warnings += "OCR position data is missing; text search is available with approximate selection positions."
                        val lines = DocxWriter.normalizedLines(page.recognizedText)
                        // Line pitch fills the page height minus 48 points of margin, capped at
                        // 14; for example, 100 lines on an 842-point page give about 7.9 points.
                        // max(1, ...) avoids dividing by zero when there are no lines.
                        val fontSize = minOf(14f, (pageHeight - 48f) / max(1, lines.size))
                        lines.forEachIndexed { index, line ->
                            val text = pdfText(line, font, warnings)
                            if (text.isNotEmpty()) {
                                content.drawInvisibleText(
                                    font,
                                    text,
                                    x = 24f,
                                    y = pageHeight - 24f - fontSize * (index + 1),
                                    size = max(1f, fontSize * 0.8f),
                                    width = pageWidth - 48f
                                )
                            }
                        }
                    }
                }
            }
            pdf.save(target)
        }
    }

    private fun loadPdfFont(document: PDDocument): PDFont {
        val candidates = listOf(
            "/system/fonts/Roboto-Regular.ttf",
            "/system/fonts/NotoSans-Regular.ttf",
            "/system/fonts/DroidSans.ttf"
        )
        // Takes the first system font file that loads, embedded as a subset, and falls back to the
        // standard Helvetica font when none load.
        return candidates.firstNotNullOfOrNull { path ->
            File(path).takeIf(File::isFile)?.let { font ->
                try {
                    font.inputStream().use { input -> PDType0Font.load(document, input, true) }
                } catch (_: IOException) {
                    null
                }
            }
        } ?: PDType1Font.HELVETICA
    }

    private fun pdfText(
        text: String,
        font: PDFont,
        warnings: MutableSet<String>
    ): String {
        // The probe accepts a candidate only if font.encode succeeds; PDFBox throws
        // IllegalArgumentException for characters the font cannot encode.
        val result = FontText.prepare(text) { candidate ->
            try {
                font.encode(candidate)
                true
            } catch (_: IllegalArgumentException) {
                false
            }
        }
        if (result.replacementCount > 0) {
            // The count is part of the message, so the set keeps one entry for each distinct
            // replacement count.
            warnings += "${result.replacementCount} unsupported character(s) were replaced with ? in the searchable PDF text layer. DOCX preserves the original Unicode text."
        }
        return result.text
    }

    private fun PDPageContentStream.drawInvisibleText(
        font: PDFont,
        text: String,
        x: Float,
        y: Float,
        size: Float,
        width: Float
    ) {
        // PDFBox string widths are in thousandths of the font size; a 2000-unit string at size 10
        // is 20 points wide, so a 30-point target gives 150% scaling.
        val textWidth = font.getStringWidth(text) * size / 1000f
        beginText()
        // Neither fill nor stroke, so the text stays invisible but can still be searched and
        // selected.
        setRenderingMode(RenderingMode.NEITHER)
        setFont(font, size)
        // Stretch the hidden text so it spans the requested width.
        setHorizontalScaling(if (textWidth > 0f) width * 100f / textWidth else 100f)
        newLineAtOffset(x, y)
        showText(text)
        endText()
    }

    /**
     * Lays out each source page's text at TEXT_WIDTH and splits it over as many A4 pages as it
     * needs, numbering pages continuously across source pages.
     */
    private fun exportCleanTextPdf(document: ScanDocument, target: File) {
        val pdf = PdfDocument()
        try {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 11f
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }
            var pageNumber = 0
            document.pages.forEach { sourcePage ->
                val text = sourcePage.exportText.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ')
                val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, TEXT_WIDTH)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .setLineSpacing(3f, 1f)
                    .build()
                var first = 0
                // Greedy pagination: lines are added while the distance from the first line's top
                // to the candidate line's bottom fits in TEXT_HEIGHT (754); the first line is
                // always taken, so the loop always moves forward.
                while (first < layout.lineCount) {
                    val top = layout.getLineTop(first)
                    var lastExclusive = first + 1
                    while (
                        lastExclusive < layout.lineCount &&
                        layout.getLineBottom(lastExclusive) - top <= TEXT_HEIGHT
                    ) {
                        lastExclusive++
                    }
                    val page = pdf.startPage(
                        PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, ++pageNumber).create()
                    )
                    try {
                        page.canvas.drawColor(Color.WHITE)
                        for (line in first until lastExclusive) {
                            val start = layout.getLineStart(line)
                            var end = layout.getLineEnd(line)
                            // Trailing newlines are trimmed so the break character is not drawn.
                            while (end > start && text[end - 1] == '\n') end--
                            page.canvas.drawText(
                                text,
                                start,
                                end,
                                MARGIN + layout.getLineLeft(line),
                                MARGIN + layout.getLineBaseline(line) - top.toFloat(),
                                paint
                            )
                        }
                    } finally {
                        pdf.finishPage(page)
                    }
                    first = lastExclusive
                }
            }
            target.outputStream().use(pdf::writeTo)
        } finally {
            pdf.close()
        }
    }

    private fun withBitmap(page: ScanPage, block: (Bitmap) -> Unit) {
        // decodeFile returns null for a missing or undecodable file, and recycle in finally frees
        // the pixels, so the block must not keep the bitmap.
        val bitmap = BitmapFactory.decodeFile(page.imagePath) ?: throw IOException("Page image is missing or damaged")
        try {
            block(bitmap)
        } finally {
            bitmap.recycle()
        }
    }

    private fun pageSize(page: ScanPage): Pair<Float, Float> {
        // Landscape images are 842 points wide and the rest are 595 points wide, with the height
        // following the aspect ratio; for example, 4000×3000 gives 842×631.5.
        require(page.imageWidth > 0 && page.imageHeight > 0) { "Invalid image dimensions" }
        return if (page.imageWidth > page.imageHeight) {
            A4_HEIGHT.toFloat() to A4_HEIGHT.toFloat() * page.imageHeight / page.imageWidth
        } else {
            A4_WIDTH.toFloat() to A4_WIDTH.toFloat() * page.imageHeight / page.imageWidth
        }
    }

    companion object {
        // A4 page geometry in PDF points.
        private const val A4_WIDTH = 595
        private const val A4_HEIGHT = 842
        private const val MARGIN = 44
        /**
         * 595 − 88 = 507 points of usable text width.
         */
        private const val TEXT_WIDTH = A4_WIDTH - MARGIN * 2
        /**
         * 842 − 88 = 754 points of usable text height per page.
         */
        private const val TEXT_HEIGHT = A4_HEIGHT - MARGIN * 2

        /**
         * Replaces reserved path characters and control characters with underscores, strips
         * leading and trailing dots and spaces, caps the length at 80, and uses "scan" when the
         * result is blank; for example, " a/b. " becomes "a_b".
         */
        fun safeFileName(title: String): String = title.trim()
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .trim('.', ' ')
            .take(80)
            .ifBlank { "scan" }
    }
}
