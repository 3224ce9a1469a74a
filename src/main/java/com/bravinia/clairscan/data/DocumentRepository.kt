/*
 * Keeps scanned documents as JSON metadata files in filesDir/documents and their page images in
 * documents/pages. Every public method is @Synchronized on the repository instance, so one
 * instance never interleaves reads and writes. importPage copies a content Uri into a raw file,
 * then normalizeImage decodes it with downsampling, applies the EXIF orientation and an edge cap,
 * and writes the JPEG whose size goes into the ScanPage. saveDocument checks each page image,
 * stamps updatedAtMillis and writes through AtomicFile. The rename and page-text edits reload the
 * document and save it back through saveDocument.
 */
package com.bravinia.clairscan.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.AtomicFile
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

class DocumentRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Both directories are created at construction, so later reads and writes do not check for
     * them.
     */
    private val directory = File(appContext.filesDir, "documents").apply { mkdirs() }
    private val pageDirectory = File(directory, "pages").apply { mkdirs() }

    /**
     * Results are sorted newest first. A failure while loading any one file is thrown out of the
     * whole listing.
     */
    @Synchronized
    fun listDocuments(): List<ScanDocument> = directory.listFiles().orEmpty()
        // A ".json.bak" left by an interrupted write stands for its document, as in getDocument.
        .filter { it.isFile && (it.extension == "json" || it.name.endsWith(".json.bak")) }
        .map { File(it.path.removeSuffix(".bak")) }
        .distinct()
        .map(::load)
        .sortedByDescending { it.updatedAtMillis }

    @Synchronized
    fun getDocument(id: String): ScanDocument? {
        val file = metadataFile(id)
        // AtomicFile may leave only its ".bak" copy after an interrupted write
        return file.takeIf { it.exists() || File(it.path + ".bak").exists() }?.let(::load)
    }

    @Synchronized
    fun saveDocument(document: ScanDocument): ScanDocument {
        for (page in document.pages) {
            require(page.imageWidth > 0 && page.imageHeight > 0) { "Invalid page dimensions" }
            // canonicalPath resolves ".." and symlinks, so "pages/../x.json" is rejected. The
            // trailing separator keeps a sibling such as "pages2/a.jpg" from matching the prefix.
            require(File(page.imagePath).canonicalPath.startsWith(pageDirectory.canonicalPath + File.separator)) {
                "Page image must belong to the local document library"
            }
            require(File(page.imagePath).isFile) { "Page image is missing" }
        }
        // The timestamp always moves forward. If the clock reads 1000 and the document holds 1500,
        // the stamp becomes 1501.
        val stampedDocument = document.copy(updatedAtMillis = maxOf(System.currentTimeMillis(), document.updatedAtMillis + 1))
        val file = AtomicFile(metadataFile(stampedDocument.id))
        val output = try { file.startWrite() } catch (exception: Exception) {
            throw IOException("Unable to save the document", exception)
        }
        try {
            output.write(DocumentJson.encode(stampedDocument).toString().toByteArray(Charsets.UTF_8))
            // If writing fails, failWrite discards the partial file, so the previous saved version
            // stays readable.
            file.finishWrite(output)
        } catch (exception: Exception) {
            file.failWrite(output)
            throw IOException("Unable to save the document", exception)
        }
        // Callers must use the returned copy, because only it carries the new timestamp.
        return stampedDocument
    }

    @Synchronized
    fun updatePageText(documentId: String, pageId: String, text: String): ScanDocument {
        // An identifier with a bad format throws IllegalArgumentException from metadataFile before
        // any lookup.
        val document = getDocument(documentId) ?: throw IOException("Document is missing")
        require(document.pages.any { it.id == pageId }) { "Page is missing" }
        return saveDocument(
            document.copy(pages = document.pages.map {
                if (it.id == pageId) it.copy(editedText = text) else it
            })
        )
    }

    @Synchronized
    fun renameDocument(documentId: String, title: String): ScanDocument {
        val document = getDocument(documentId) ?: throw IOException("Document is missing")
        // The title is stored trimmed, so "  Notes " becomes "Notes". A missing document is
        // reported before a blank title.
        require(title.isNotBlank()) { "Document title cannot be empty" }
        return saveDocument(document.copy(title = title.trim()))
    }

    @Synchronized
    fun importPage(
        source: Uri,
        recognizedText: String = "",
        words: List<OcrWord> = emptyList(),
    ): ScanPage {
        val pageId = UUID.randomUUID().toString()
        // The untouched source bytes stay on disk as originalImagePath, so reprocessPageImage can
        // later work from them.
        val rawFile = File(pageDirectory, "$pageId-source.image")
        appContext.contentResolver.openInputStream(source)?.use { input ->
            rawFile.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IOException("Cannot open the page image")

        val imageFile = File(pageDirectory, "$pageId.jpg")
        val normalized = normalizeImage(rawFile, imageFile)
        // Word boxes are coordinates on the image. Once normalization has scaled or rotated the
        // image they would no longer match imageFile, so words are accepted only when the geometry
        // is unchanged.
        require(words.isEmpty() || !normalized.transformed) {
            "OCR geometry must be generated from the normalized image"
        }
        return ScanPage(pageId, imageFile.path, normalized.width, normalized.height, recognizedText, words = words, originalImagePath = rawFile.path)
    }

    @Synchronized
    fun reprocessPageImage(page: ScanPage): ScanPage {
        // The source falls back to the current page image when no original file exists.
        val source = page.originalImagePath?.let(::File)?.takeIf { it.isFile } ?: File(page.imagePath)
        require(source.canonicalPath.startsWith(pageDirectory.canonicalPath + File.separator)) {
            "Source image must belong to the local document library"
        }
        // A fresh file name keeps the old image intact. Text and words are cleared because they
        // were measured on the previous geometry.
        val replacement = File(pageDirectory, "${UUID.randomUUID()}-reread.jpg")
        val normalized = normalizeImage(source, replacement)
        return page.copy(
            imagePath = replacement.path,
            imageWidth = normalized.width,
            imageHeight = normalized.height,
            recognizedText = "",
            editedText = null,
            words = emptyList(),
        )
    }

    @Throws(IOException::class)
    private fun normalizeImage(source: File, target: File): ImageGeometry {
        // inJustDecodeBounds reads only the dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("Unsupported or damaged image")
        }

        // Pixel budget for decoding: ARGB_8888 needs 4 bytes per pixel, halved again for the transformed copy
        val runtime = Runtime.getRuntime()
        // The free heap is the heap limit minus the memory currently in use.
        val availableMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        // With maxMemory at 256 MiB (about 22.4M for the /12 term) and 200 MiB free ((200 − 32)
        // MiB / 8 ≈ 22.0M), the 16M cap wins.
        val decodePixels = minOf(
            MAX_DECODE_PIXELS,
            runtime.maxMemory() / 12,
            ((availableMemory - MEMORY_RESERVE_BYTES) / 8).coerceAtLeast(1_000_000),
        )
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = 1
            // The sample size doubles until the decoded pixel count fits the budget. For example,
            // 6000×4000 is 24M pixels, more than 16M, so the size becomes 2 and the decode is
            // 3000×2000.
            while (bounds.outWidth.toLong() * bounds.outHeight / (inSampleSize.toLong() * inSampleSize) > decodePixels) {
                inSampleSize *= 2
            }
        }
        val decoded = BitmapFactory.decodeFile(source.path, options)
            ?: throw IOException("Cannot decode page image")
        var normalized = decoded
        try {
            // An unreadable EXIF block is treated as normal orientation.
            val orientation = runCatching {
                ExifInterface(source).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

            // The longest edge is capped at 4800. A 6000-pixel edge gives a scale of 0.8, and
            // anything already within the cap keeps 1.
            val scale = minOf(1f, MAX_IMAGE_EDGE.toFloat() / maxOf(decoded.width, decoded.height))
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
                // Transpose is a 90° rotation followed by a horizontal mirror. Transverse does the
                // same with −90°.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.postRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(-90f)
            }
            if (scale < 1f) {
                matrix.postScale(scale, scale)
            }

            // A new bitmap is made only when some transform applies. Otherwise the decoded bitmap
            // is compressed directly.
            normalized = if (!matrix.isIdentity) {
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            } else {
                decoded
            }
            target.outputStream().use { output ->
                if (!normalized.compress(Bitmap.CompressFormat.JPEG, 98, output)) {
                    throw IOException("Cannot save page image")
                }
            }
            return ImageGeometry(
                normalized.width,
                normalized.height,
                options.inSampleSize != 1 || !matrix.isIdentity,
            )
        } finally {
            // Bitmaps are recycled even when a step fails. The identity check stops the same
            // bitmap from being recycled twice.
            if (normalized !== decoded) normalized.recycle()
            decoded.recycle()
        }
    }

    private fun metadataFile(id: String): File {
        // Only letters, digits and hyphens, 1 to 80 characters, are allowed, so an identifier
        // cannot contain path separators. UUID strings match this pattern.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,80}"))) { "Invalid document identifier" }
        return File(directory, "$id.json")
    }

    /**
     * AtomicFile.openRead falls back to the ".bak" copy when an interrupted write left one.
     */
    private fun load(file: File): ScanDocument = AtomicFile(file).openRead().use { stream ->
        DocumentJson.decode(JSONObject(stream.readBytes().toString(Charsets.UTF_8)))
    }

    private data class ImageGeometry(
        val width: Int,
        val height: Int,
        val transformed: Boolean,
    )

    companion object {
        private const val MAX_IMAGE_EDGE = 4_800
        private const val MAX_DECODE_PIXELS = 16_000_000L
        private const val MEMORY_RESERVE_BYTES = 32L * 1024 * 1024
    }
}
