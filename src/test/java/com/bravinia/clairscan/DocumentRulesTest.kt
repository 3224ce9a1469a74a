/*
 * Checks DocumentRepository and DocumentJson rules under Robolectric. Image paths or ids that
 * leave the library are refused with IllegalArgumentException. Save stamps always move forward,
 * even past a future stamp, and a lone backup file left by an interrupted write is read back. JSON
 * encoding round-trips a document, while an unexpected version is refused.
 */
package com.bravinia.clairscan

import com.bravinia.clairscan.data.DocumentJson
import com.bravinia.clairscan.data.DocumentRepository
import com.bravinia.clairscan.data.OcrWord
import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.data.ScanPage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DocumentRulesTest {
    private val files = RuntimeEnvironment.getApplication().filesDir
    private val repository = DocumentRepository(RuntimeEnvironment.getApplication())
    /**
     * Writes a small placeholder file so the page image exists. The path keeps segments such as
     * ".." exactly as given, so the repository sees them unnormalized.
     */
    private fun page(path: String) = ScanPage(
        imagePath = File(files, path).apply { parentFile?.mkdirs(); writeText("jpeg") }.path, imageWidth = 2, imageHeight = 3,
    )
    private fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block)

    @Test fun repositoryKeepsToItsLibraryAndStampsForward() {
        // The first path climbs out of pages through "..". The second is a sibling directory whose
        // name merely starts with "pages", which catches a plain string-prefix test.
        for (stray in listOf("documents/pages/../a.jpg", "documents/pages2/a.jpg")) {
            refused { repository.saveDocument(ScanDocument(title = "T", pages = listOf(page(stray)))) }
            refused { repository.reprocessPageImage(page(stray)) }
        }
        // Ids with path separators, dots, or no characters at all are refused.
        for (id in listOf("../x", "a.b", "")) refused { repository.getDocument(id) }
        refused { repository.saveDocument(ScanDocument("a/b", "T")) }
        // A stamp ahead of the clock still moves forward.
        val ahead = System.currentTimeMillis() + 60_000
        val saved = repository.saveDocument(ScanDocument(title = "T", updatedAtMillis = ahead, pages = listOf(page("documents/pages/p.jpg"))))
        // The next stamp is one past the previous one when that is ahead of the clock: ahead
        // becomes ahead + 1, and saving again gives ahead + 2.
        assertEquals(ahead + 1, saved.updatedAtMillis)
        val again = repository.saveDocument(saved)
        assertEquals(ahead + 2, again.updatedAtMillis)
        // Only the .bak copy of an interrupted write is left: it is read back.
        val json = File(files, "documents/${saved.id}.json")
        // renameTo moves the JSON away, leaving only the .bak copy under the same name plus
        // ".bak".
        json.renameTo(File("$json.bak"))
        assertEquals(again, repository.getDocument(saved.id))
    }

    @Test fun jsonRoundTripsAndChecksItsVersion() {
        // Covers a non-ASCII title, empty edited text, fractional coordinates, words with and
        // without an explicit confidence, and a page left at its defaults.
        val document = ScanDocument(
            title = "Reçu", pages = listOf(
                ScanPage(imagePath = "/p.jpg", imageWidth = 2, imageHeight = 3, recognizedText = "a b", editedText = "",
                    words = listOf(OcrWord("a", 0.1f, 2f, 3.3f, 4f, 0.9f), OcrWord("b", 5f, 6f, 7f, 8f)), originalImagePath = "/o.image"),
                ScanPage(imagePath = "/q.jpg", imageWidth = 1, imageHeight = 1),
            ),
        )
        val json = DocumentJson.encode(document)
        // Re-parsing the string makes decode read parsed values rather than the objects encode put
        // in.
        assertEquals(document, DocumentJson.decode(JSONObject(json.toString())))
        // put returns the same JSONObject, so version is overwritten in place before decoding.
        refused { DocumentJson.decode(json.put("version", 2)) }
    }
}
