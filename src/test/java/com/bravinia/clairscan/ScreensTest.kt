/*
 * Walks the main screens under Robolectric through the launcher intent: an empty and a filled
 * library, paging through a document, proofreading with unsaved-change prompts, renaming and
 * re-recognition. Documents are saved through DocumentRepository before start. start clears
 * earlier state, registers the layOut idling resource and opens any titles given; end closes the
 * scenario and unregisters it. see waits up to 30 s for a substring match, tap and tapIcon click
 * by text or content description, and field finds an editable node holding given text.
 */
package com.bravinia.clairscan

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.node.Owner
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.forEach
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.bravinia.clairscan.data.DocumentRepository
import com.bravinia.clairscan.data.ScanDocument
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    @get:Rule val app = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val repo = DocumentRepository(ctx)
    private lateinit var run: ActivityScenario<MainActivity>

    @After fun end() { run.close(); IdlingRegistry.getInstance().unregister(layOut) }

    /**
     * Each page image is named by its text's hash and rendered with "HELLO WORLD". The string
     * passed becomes the page text, so "" gives a page without text.
     */
    private fun doc(title: String, vararg texts: String) = repo.saveDocument(ScanDocument(title = title, pages = texts.map {
        repo.importPage(pageImage(File(ctx.cacheDir, "${it.hashCode()}.jpg"), "HELLO WORLD"), it)
    }))

    private fun start(vararg open: String) {
        ctx.getSharedPreferences("release_notes", 0).edit().putInt("last_seen_version", 4).commit()
        forgetEarlierTests()
        IdlingRegistry.getInstance().register(layOut)
        run = ActivityScenario.launch(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName))
        // Each label is awaited before it is tapped, so a chain such as "Notes", "Text" follows
        // the screens in order.
        open.forEach { see(it); tap(it) }
    }

    // Robolectric draws no window, so a text field in a dialog never ends its layout (it waits for a
    // draw): every wait for idle lays the windows out first.
    private fun View.layOut(): Unit = if (this is Owner) measureAndLayout() else (this as? ViewGroup)?.forEach { it.layOut() } ?: Unit
    private val layOut = object : IdlingResource {
        override fun getName() = "layOut"
        // Always reports idle, but lays out every window each time Espresso asks, which unblocks
        // dialogs.
        override fun isIdleNow() = true.also { WindowInspector.getGlobalWindowViews().forEach { it.layOut() } }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    /**
     * hasText with substring true; callers passing a matcher ignore the text argument.
     */
    private fun see(text: String, m: SemanticsMatcher = hasText(text, true)) = app.waitUntil(30_000) { app.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = app.onNodeWithText(text).performClick()
    private fun tapIcon(label: String) = app.onNodeWithContentDescription(label).performClick()
    private fun editor(text: String) = hasSetTextAction() and hasText(text, true)
    private fun field(text: String) = app.onNode(editor(text))

    @Test fun emptyLibrary() {
        start()
        see("No documents yet")
        see("Stored only on this device")
    }

    @Test fun libraryListsNewestFirst() {
        doc("Older", "")
        doc("Newer", "A", "B")
        start()
        see("1 page")
        see("2 pages")
        // Only one OCR label for two documents: Older's single page has empty text.
        app.onAllNodesWithText("OCR").assertCountEquals(1)
        // Newer, saved later, sits further left, so it is listed first.
        assertTrue(app.onNodeWithText("Newer").getBoundsInRoot().left < app.onNodeWithText("Older").getBoundsInRoot().left)
        see("Stored only on this device")
        app.onNodeWithText("No documents yet").assertDoesNotExist()
        tapIcon("Settings")
        see("Installed version: 1.0.3")
    }

    @Test fun readDocument() {
        // Deleting the first page's image shows the unavailable placeholder, while page 2 still
        // has a preview.
        File(doc("Book", "A", "B").pages[0].imagePath).delete()
        start("Book")
        see("Page 1 of 2")
        see("Page image unavailable")
        tapIcon("Next page")
        see("Page 2 of 2")
        see("", hasContentDescription("Page preview"))
        tapIcon("Previous page")
        see("Page 1 of 2")
        tapIcon("Back")
        see("Documents")
        app.onNodeWithText("Page 1 of 2").assertDoesNotExist()
    }

    @Test fun proofread() {
        val id = doc("Notes", "ALPHA", "").id
        start("Notes", "Text")
        field("ALPHA").performTextReplacement("ALPHA FIXED")
        tap("Save text")
        see("Saved")
        see("Edited. The recognized original is kept.")
        val page = repo.getDocument(id)!!.pages[0]
        // Saving keeps the recognized text and stores the edit separately.
        assertEquals("ALPHA" to "ALPHA FIXED", page.recognizedText to page.editedText)
        // The added "!" is unsaved: leaving prompts, Keep editing stays, and changing page needs
        // Discard. The stored edit stays without "!".
        field("ALPHA FIXED").performTextInput("!")
        tap("Your documents")
        tap("Keep editing")
        tap("Scan")
        tapIcon("Next page")
        tap("Discard and continue")
        tap("Text")
        see("No text was found")
        assertEquals("ALPHA FIXED", repo.getDocument(id)!!.pages[0].editedText)
    }

    @Test fun rename() {
        val id = doc("Draft", "A").id
        start("Draft")
        tapIcon("Rename")
        // A title of only a space disables Save.
        field("Draft").performTextReplacement(" ")
        app.onNodeWithText("Save").assertIsNotEnabled()
        field(" ").performTextReplacement("Receipts")
        tap("Save")
        see("Receipts")
        assertEquals("Receipts", repo.getDocument(id)!!.title)
    }

    @Test fun improveRecognition() {
        doc("Scan1", "OLD")
        start("Scan1", "Text")
        field("OLD").assertExists()
        tap("Improve recognition")
        see("Improve recognition?")
        tap("Read again")
        // Reading again replaces the old text with what is recognized from the "HELLO WORLD"
        // image.
        see("", editor("HELLO"))
    }
}
