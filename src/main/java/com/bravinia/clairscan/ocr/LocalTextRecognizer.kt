/*
 * Runs on-device ML Kit Latin-script text recognition on a page's image file and returns the page
 * with the recognized text and boxed words. One recognizer client is created per instance and
 * reused by every recognize call, so close it after the last call.
 */
package com.bravinia.clairscan.ocr

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.bravinia.clairscan.data.OcrWord
import com.bravinia.clairscan.data.ScanPage
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class LocalTextRecognizer(context: Context) : Closeable {
    private val appContext = context.applicationContext
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * Runs on the IO dispatcher because the image is read from the file path first; an unreadable
     * file or a failed recognition task throws instead of returning a page.
     */
    suspend fun recognize(page: ScanPage): ScanPage = withContext(Dispatchers.IO) {
        val image = InputImage.fromFilePath(appContext, Uri.fromFile(File(page.imagePath)))
        val text = recognizer.process(image).await()
        // Elements without a bounding box are skipped.
        val words = text.textBlocks.flatMap { block ->
            block.lines.flatMap { line ->
                line.elements.mapNotNull { element ->
                    val box = element.boundingBox ?: return@mapNotNull null
                    OcrWord(
                        text = element.text,
                        left = box.left.toFloat(),
                        top = box.top.toFloat(),
                        right = box.right.toFloat(),
                        bottom = box.bottom.toFloat(),
                        confidence = element.confidence,
                    )
                }
            }
        }
        // Returns a copy, leaving the passed page untouched; recognizedText keeps the full text even
        // when some words were dropped.
        page.copy(recognizedText = text.text, words = words)
    }

    /**
     * Releases the recognizer client; recognize must not run after this.
     */
    override fun close() { recognizer.close() }
}
