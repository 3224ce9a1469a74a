/*
 * Drives export end to end under Robolectric with native graphics. A saved document named Receipt
 * is opened through the library UI, each format is shared or saved, and the output bytes are read
 * back with PDFBox, a ZIP reader, an XML parser and BitmapFactory. Sharing is observed as the
 * chooser intent the activity starts. Saving is completed by answering the picker with a file URI
 * or with a tree served by the in-test Folder provider. reset runs before and after every test so
 * no scenario or stored state carries over.
 */
package com.bravinia.clairscan

import android.Manifest.permission.MANAGE_DOCUMENTS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bravinia.clairscan.data.DocumentRepository
import com.bravinia.clairscan.data.OcrWord
import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.export.DocumentExporter
import com.bravinia.clairscan.export.FontText
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {
    @get:Rule val app = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Runs both before and after. The isInitialized guard covers tests such as rules that never
     * launch an activity.
     */
    @Before @After fun reset() {
        if (::scenario.isInitialized) scenario.close()
        forgetEarlierTests()
    }

    /**
     * onActivity runs its block synchronously on the main thread, so a is set by the time it is
     * returned.
     */
    private fun act(): MainActivity { var a: MainActivity? = null; scenario.onActivity { a = it }; return a!! }

    /** A saved document "Receipt" (two pages with text, or one without), opened from the library. */
    private fun open(text: Boolean) {
        // commit writes synchronously, so the value is stored before the activity launches and
        // reads it.
        context.getSharedPreferences("release_notes", 0).edit().putInt("last_seen_version", 4).commit()
        val repo = DocumentRepository(context)
        fun image(name: String, width: Int, vararg lines: String) = pageImage(File(context.cacheDir, name), *lines, width = width)
        // The first page is 1200 px wide with word boxes. The second is 300 px wide, and its text
        // holds "<", ">", "&" and a newline, which the DOCX and PDF checks must carry through
        // unchanged.
        val pages = if (text) listOf(
            repo.importPage(image("a.jpg", 1200, "HELLO WORLD"), "HELLO WORLD", listOf(OcrWord("HELLO", 60f, 90f, 360f, 160f), OcrWord("WORLD", 400f, 90f, 700f, 160f))),
            repo.importPage(image("b.jpg", 300, "A", "B", "C"), "Total <42> & more\nPaid"),
        ) else listOf(repo.importPage(image("c.jpg", 600, "X")))
        repo.saveDocument(ScanDocument(title = "Receipt", pages = pages))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits up to 30 s for the library row, since documents load asynchronously.
        app.waitUntil(30_000) { app.onAllNodesWithText("Receipt").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Receipt").performClick()
        // Seeing "Page 1 of N" confirms the reader opened on the saved document.
        app.waitUntil(30_000) { app.onAllNodesWithText("Page 1 of ${pages.size}").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun export(format: String, action: String) {
        app.onNodeWithText("Export").performClick()
        app.onNodeWithText(format).performClick()
        app.onNodeWithText(action).performClick()
    }

    /** Shares [format] and returns the files the chooser hands on, by name. */
    private fun shared(format: String): Map<String, ByteArray> {
        export(format, "Share")
        // peek leaves the intent queued; the next line then consumes it, so each share sees only
        // its own chooser.
        app.waitUntil(30_000) { shadowOf(act()).peekNextStartedActivity() != null }
        val chooser = shadowOf(act()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uris = (0 until send.clipData!!.itemCount).map { send.clipData!!.getItemAt(it).uri }
        // One file is sent with ACTION_SEND and a single Uri in EXTRA_STREAM. Several files use
        // ACTION_SEND_MULTIPLE and a list.
        assertEquals(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE, send.action)
        @Suppress("DEPRECATION") assertEquals(if (uris.size == 1) uris[0] else uris, send.extras!!.get(Intent.EXTRA_STREAM))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Files go out only through the app's FileProvider authority, so they are read back
        // through the content resolver.
        assertTrue(uris.all { it.authority == "com.bravinia.clairscan.fileprovider" })
        // The last path segment serves as the file name key.
        return uris.associate { it.lastPathSegment!! to context.contentResolver.openInputStream(it)!!.readBytes() }
    }

    /**
     * inJustDecodeBounds reads only the header, giving "name mime WxH" without decoding pixels.
     */
    private fun images(format: String) = shared(format).map { (name, bytes) ->
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        "$name ${o.outMimeType} ${o.outWidth}x${o.outHeight}"
    }

    /**
     * single() asserts exactly one file was shared.
     */
    private fun pdf(format: String) = shared(format).entries.single().let { (name, bytes) ->
        assertEquals("Receipt.pdf", name)
        PDDocument.load(bytes)
    }

    private fun PDDocument.sizes() = pages.map { "${it.mediaBox.width}x${it.mediaBox.height}" }

    @Test fun sharesEachFormat() {
        open(true)
        // Plain PDF gives one page per image.
        assertEquals(2, pdf("PDF").numberOfPages)
        // Heights follow each image's aspect ratio: 280 × 842 / 1200 ≈ 196.47 and 520 × 595 / 300
        // ≈ 1031.33.
        pdf("Searchable PDF").let {
            // pageSize: landscape pages are 842 pt wide, portrait ones 595 pt.
            assertEquals(listOf("842.0x196.46666", "595.0x1031.3334"), it.sizes())
            val text = PDFTextStripper().getText(it)
            assertTrue(text, listOf("HELLO", "WORLD", "Total <42> & more", "Paid").all(text::contains))
        }
        assertEquals("The searchable PDF was made with warnings: some text may not be searchable exactly.", ShadowToast.getTextOfLatestToast())
        // Text PDF pages are A4 portrait, 595 × 842 pt, whatever the image sizes.
        assertEquals(listOf("595.0x842.0", "595.0x842.0"), pdf("Text PDF").sizes())
        val docx = shared("Word document (DOCX)")
        assertEquals(setOf("Receipt.docx"), docx.keys)
        // Reads every ZIP entry into a name-to-bytes map; generateSequence stops at the first null
        // entry.
        val parts = ZipInputStream(docx.values.single().inputStream()).let { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
        }
        assertEquals(setOf("[Content_Types].xml", "_rels/.rels", "word/document.xml"), parts.keys)
        val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(parts["word/document.xml"]!!.inputStream())
        // textContent joins all text nodes with no separators, and the escaped characters come
        // back as plain text.
        assertEquals("HELLO WORLDTotal <42> & morePaid", xml.documentElement.textContent)
        assertEquals(4, xml.getElementsByTagName("w:p").length) // a line a paragraph, and the page break
        // Images keep their pixel sizes, 1200×280 and 300×520, and get three-digit page numbers.
        assertEquals(listOf("Receipt-page-001.jpg image/jpeg 1200x280", "Receipt-page-002.jpg image/jpeg 300x520"), images("JPEG images"))
        assertEquals(listOf("Receipt-page-001.png image/png 1200x280", "Receipt-page-002.png image/png 300x520"), images("PNG images"))
    }

    @Test fun refusesTextFormatsWithoutText() {
        // A single page with no text.
        open(false)
        export("Word document (DOCX)", "Share")
        assertEquals("This format needs text, and no page has any.", ShadowToast.getTextOfLatestToast())
        // A one-page export is named Receipt.jpg, without a page suffix.
        assertEquals(listOf("Receipt.jpg image/jpeg 600x280"), images("JPEG images"))
    }

    /**
     * A minimal DocumentsProvider over cacheDir/tree, with document ids equal to file names.
     * Queries return null, and isChildDocument accepts any id, so the export can create files in
     * the tree and open them by name.
     */
    class Folder : DocumentsProvider() {
        private val dir get() = File(context!!.cacheDir, "tree").apply { mkdirs() }
        override fun onCreate() = true
        override fun queryRoots(projection: Array<String>?): Cursor? = null
        override fun queryDocument(id: String, projection: Array<String>?): Cursor? = null
        override fun queryChildDocuments(id: String, projection: Array<String>?, order: String?): Cursor? = null
        override fun isChildDocument(parent: String, id: String) = true
        /**
         * Creates an empty file and returns its name as the id that openDocument later opens.
         */
        override fun createDocument(parent: String, mime: String, name: String) = name.also { File(dir, it).createNewFile() }
        override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, id), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Save starts a picker for a result, which is returned so the test can answer it.
     */
    private fun picker(format: String): IntentForResult {
        export(format, "Save")
        app.waitUntil(30_000) { shadowOf(act()).peekNextStartedActivityForResult() != null }
        return shadowOf(act()).nextStartedActivityForResult
    }

    private fun answer(picker: IntentForResult, uri: Uri?) {
        ShadowToast.reset()
        // A null uri sends RESULT_CANCELED with no data intent.
        shadowOf(act()).callOnActivityResult(picker.requestCode, if (uri == null) RESULT_CANCELED else RESULT_OK, uri?.let { Intent().setData(it) })
        // The toast log is reset first, so only a new "Saved." ends the wait. idleMainLooper on
        // each poll lets the save's main-thread work run.
        if (uri != null) app.waitUntil(30_000) { idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Saved." }
    }

    @Test fun savesToAFileAndToAFolder() {
        open(true)
        val file = File(context.cacheDir, "out.pdf")
        picker("PDF").let {
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, it.intent.action)
            assertEquals("Receipt.pdf", it.intent.getStringExtra(Intent.EXTRA_TITLE))
            answer(it, Uri.fromFile(file))
        }
        assertEquals(2, PDDocument.load(file).numberOfPages)

        // Registers Folder under authority "tree", so the tree URI built below resolves to it.
        Robolectric.buildContentProvider(Folder::class.java).create(ProviderInfo().apply {
            authority = "tree"; exported = true; grantUriPermissions = true; readPermission = MANAGE_DOCUMENTS; writePermission = MANAGE_DOCUMENTS
        })
        picker("PNG images").let {
            // Image formats ask for a folder, while PDF asks to create a single document.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, it.intent.action)
            answer(it, DocumentsContract.buildTreeDocumentUri("tree", "root"))
        }
        val folder = File(context.cacheDir, "tree")
        assertEquals(setOf("Receipt-page-001.png", "Receipt-page-002.png"), folder.list()!!.toSet())
        // Width 300 confirms the second page's image went to the second file.
        assertEquals(300, BitmapFactory.decodeFile(File(folder, "Receipt-page-002.png").path).width)

        answer(picker("PDF"), null)
        // Cancelling the picker clears the pending save held in the view model.
        assertNull(ViewModelProvider(act())[ScanViewModel::class.java].pendingSave)
    }

    @Test fun pendingSaveSurvivesRecreation() {
        open(true)
        val picker = picker("Text PDF")
        // The process dies with the picker open: only the saved instance state is left.
        scenario.onActivity { it.viewModelStore.clear() }
        scenario.recreate()
        val file = File(context.cacheDir, "text.pdf")
        // The picker was captured before recreation; its request code is answered on the new
        // activity that act() returns.
        answer(picker, Uri.fromFile(file))
        assertEquals(2, PDDocument.load(file).numberOfPages)
    }

    /**
     * FontText.prepare also turns the em space into a space and the emoji surrogate pair into one
     * '?'. "c" fails the predicate, so replacementCount is 2: the emoji and c.
     */
    @Test fun rules() {
        // " a/b:c. " loses its edge spaces and trailing dot, and "/" and ":" become "_". " . "
        // leaves nothing, so "scan" is used. The control character becomes "_", and 90 characters
        // are cut to 80.
        assertEquals(
            listOf("a_b_c", "scan", "x_y", "n".repeat(80)),
            listOf(" a/b:c. ", " . ", "x\u0007y", "n".repeat(90)).map(DocumentExporter::safeFileName),
        )
        // Whitespace becomes a space without asking the font; an emoji is one code point, one '?'.
        FontText.prepare("a\u2003b\uD83D\uDE00c") { it in "ab" }.let { assertEquals("a b??" to 2, it.text to it.replacementCount) }
    }
}
