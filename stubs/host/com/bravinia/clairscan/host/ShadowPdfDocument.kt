package com.bravinia.clairscan.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for the platform's PDF renderer (android.graphics.pdf.PdfDocument), which has no
 * implementation under Robolectric. A Robolectric shadow, registered in robolectric.properties:
 * each page's canvas draws into an ARGB bitmap of the page size (one pixel per point, NATIVE
 * graphics), and writeTo writes the finished pages as image pages of a real PDF through
 * pdfbox-android.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()

    /**
     * There is no check for an unfinished previous page or a closed document, unlike the
     * platform's PdfDocument, which throws IllegalStateException in both cases.
     */
    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        pages += bitmap
        // Page's only constructor, Page(Canvas, PageInfo), is private to the platform.
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(bitmap), pageInfo)
    }

    // The page's pixels are already in its bitmap.
    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    /**
     * A page still open is written as drawn so far, whereas the platform's writeTo throws
     * IllegalStateException while a page is unfinished.
     */
    @Implementation
    fun writeTo(out: OutputStream) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        PDDocument().use { pdf ->
            pages.forEach { bitmap ->
                val width = bitmap.width.toFloat()
                val height = bitmap.height.toFloat()
                val page = PDPage(PDRectangle(width, height))
                pdf.addPage(page)
                val image = LosslessFactory.createFromImage(pdf, bitmap)
                PDPageContentStream(pdf, page).use { it.drawImage(image, 0f, 0f, width, height) }
            }
            // PDDocument.save closes the stream it is given; the platform leaves it to the caller.
            ByteArrayOutputStream().also { pdf.save(it) }.writeTo(out)
        }
    }

    @Implementation
    fun close() {
        pages.forEach(Bitmap::recycle)
        pages.clear()
    }
}
