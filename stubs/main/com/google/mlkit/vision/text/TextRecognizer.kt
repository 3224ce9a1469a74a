// Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text): the served one needs an
// Android device's native OCR engine, so this one runs Debian's tesseract (tesseract-ocr,
// tesseract-ocr-eng) on the image file and builds blocks, lines and words from its TSV output.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val options: TextRecognizerOptions) : Closeable {
    // One daemon thread: the work leaves the caller's thread and never keeps the process alive.
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }

    /** The task completes with the recognized text, or fails with tesseract's failure. */
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        executor.execute {
            try {
                source.setResult(read(image))
            } catch (error: Exception) {
                source.setException(error)
            }
        }
        return source.task
    }

    private fun read(image: InputImage): Text {
        val process = ProcessBuilder("tesseract", image.file.path, "stdout", "-l", options.language, "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val rows = process.inputStream.bufferedReader().readLines()
        if (process.waitFor() != 0) throw IOException("tesseract failed on ${image.file}")
        // After the header row: level 2 opens a block, level 4 a line, level 5 is a word with its
        // left, top, width, height and confidence (0 to 100).
        val blocks = mutableListOf<MutableList<MutableList<Text.Element>>>()
        for (cells in rows.drop(1).map { it.split('\t') }) {
            when (cells[0]) {
                "2" -> blocks.add(mutableListOf())
                "4" -> blocks.last().add(mutableListOf())
                "5" -> if (cells[11].isNotBlank()) {
                    val (left, top, width, height) = cells.subList(6, 10).map(String::toInt)
                    // Only an axis-aligned box is kept; ML Kit's corner points, angle and language
                    // have no counterpart.
                    blocks.last().last().add(
                        Text.Element(cells[11], Rect(left, top, left + width, top + height), cells[10].toFloat() / 100),
                    )
                }
            }
        }
        val textBlocks = blocks.map { lines -> Text.TextBlock(lines.filter { it.isNotEmpty() }.map(Text::Line)) }
            .filter { it.lines.isNotEmpty() }
        val text = textBlocks.flatMap { it.lines }.joinToString("\n") { line ->
            line.elements.joinToString(" ") { it.text }
        }
        return Text(text, textBlocks)
    }

    override fun close() = executor.shutdown()
}
