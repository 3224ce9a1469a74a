/*
 * Exercises importing and scanning through MainActivity under Robolectric. The test answers the
 * activity's picker and scanner requests, then asserts on ScanViewModel state, stored page files
 * and toasts. forgetEarlierTests runs in init, while the test instance is built and before the
 * compose rule launches the activity. Waits poll until the model is no longer busy, plus either a
 * selected document or a given toast count.
 */
package com.bravinia.clairscan

import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.bravinia.clairscan.data.DocumentRepository
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImportScanTest {
    init { forgetEarlierTests() }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * Read fresh on each use from the activity's ViewModelProvider, which returns the same
     * instance while the activity lives.
     */
    private val model get() = ViewModelProvider(app.activity)[ScanViewModel::class.java]
    private val state get() = model.state.value
    private fun image(name: String, vararg lines: String, rotation: Int? = null) =
        pageImage(File(app.activity.cacheDir, name), *lines, rotation = rotation)
    /**
     * Toast counts are cumulative within a test, so each later await asks for one more than the
     * last.
     */
    private fun await(toasts: Int) = app.waitUntil(30_000) { !state.busy && ShadowToast.shownToastCount() >= toasts }

    private fun import(vararg uris: Uri) {
        app.onNodeWithText("Import").performClick()
        assertEquals("image/*", app.activity.answer(data = picked(*uris)).type)
        app.waitUntil(30_000) { !state.busy && state.selectedId != null }
    }

    @Test fun importMakesADocumentThenAppendsToTheOpenOne() {
        import(image("a.jpg", "ROTATED", rotation = 6), image("b.jpg", "QUICK BROWN FOX"))
        val doc = state.selectedDocument!!
        // A new document gets a default title that starts with "Scan " and includes the current
        // year.
        assertTrue(doc.title.startsWith("Scan ") && "${Calendar.getInstance()[Calendar.YEAR]}" in doc.title)
        assertEquals(0, state.pageIndex)
        app.onNodeWithText("Page 1 of 2").assertExists()
        doc.pages.forEach {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(it.imagePath, bounds)
            // Each stored page is a JPEG in filesDir/documents/pages whose decoded size equals the
            // recorded width and height.
            assertEquals(
                listOf(File(app.activity.filesDir, "documents/pages").path, "image/jpeg", it.imageWidth, it.imageHeight),
                listOf(File(it.imagePath).parent, bounds.outMimeType, bounds.outWidth, bounds.outHeight),
            )
        }
        val (turned, plain) = doc.pages
        // The rendered image is 1200×280; the turned page is stored with its sides swapped, 280
        // wide and 1200 high.
        assertEquals(280 to 1200, turned.imageWidth to turned.imageHeight)
        assertTrue(plain.recognizedText, "BROWN FOX" in plain.recognizedText)
        // Word boxes are in image pixels: bottom stays below the 280 px height.
        assertTrue(plain.words.any { it.text == "BROWN" && it.left < it.right && it.top < it.bottom && it.bottom < 280 })

        // The picker hands distinct files: 1 page and 50 that are no images, 51 in all.
        val notImages = Array(50) { Uri.fromFile(File(app.activity.cacheDir, "note$it.txt").apply { writeText("no image") }) }
        app.onNodeWithText("Import").performClick()
        app.activity.answer(data = picked(image("c.jpg", "JUMPS"), *notImages))
        await(2)
        // Of 51 URIs only 50 are taken: c.jpg plus 49 text files. So 49 fail and one page is
        // appended, and await(2) covers both toasts.
        assertTrue(ShadowToast.showedToast("Only the first 50 images are imported."))
        assertEquals("49 image(s) could not be imported.", ShadowToast.getTextOfLatestToast())
        // Existing pages stay as they were, and the view jumps to index 2, the first appended
        // page.
        assertEquals(doc.pages, state.selectedDocument!!.pages.take(2))
        assertEquals(2, state.pageIndex)
        app.onNodeWithText("Page 3 of 3").assertExists()
    }

    @Test fun blankPagesSaySoAndImprovingThemKeepsThePage() {
        import(image("blank.jpg"))
        await(1)
        assertEquals("No text was found.", ShadowToast.getTextOfLatestToast())
        val doc = state.selectedDocument!!
        // Re-reading a blank page shows the same toast and leaves the pages unchanged, both in
        // storage and in state.
        model.improveRecognition(doc.pages[0].id)
        await(2)
        assertEquals("No text was found.", ShadowToast.getTextOfLatestToast())
        assertEquals(doc.pages, DocumentRepository(app.activity).getDocument(doc.id)!!.pages)
        assertEquals(doc.pages, state.selectedDocument!!.pages)
    }

    /**
     * Installing the Play services package makes it appear present to the package manager.
     */
    private fun installPlayServices() =
        shadowOf(app.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    @Test fun scanImportsWhatTheScannerReturns() {
        installPlayServices()
        // Registers a document picker that answers ACTION_GET_CONTENT. With it present, Scan
        // starts an image GET_CONTENT and records an intent-sender request, whose request code
        // carries the result back.
        val picker = ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity")
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(picker)
            addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("*/*")
            })
        }
        app.onNodeWithText("Scan").performClick()
        app.waitUntil(10_000) { shadowOf(app.activity).lastIntentSenderRequest != null }
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", started.action to started.type)
        shadowOf(app.activity).callOnActivityResult(
            shadowOf(app.activity).lastIntentSenderRequest.requestCode, RESULT_OK, picked(image("s.jpg", "SCANNED")),
        )
        // The scanned image becomes a new single-page document.
        app.waitUntil(30_000) { !state.busy && state.selectedId != null }
        assertEquals(1, state.selectedDocument!!.pages.size)
        app.onNodeWithText("Page 1 of 1").assertExists()
    }

    /**
     * Without the package the first toast appears. With the package but no picker registered, the
     * scanner is unavailable: Scan stays enabled and nothing is started.
     */
    @Test fun scanNeedsPlayServicesAndAStartIntent() {
        app.onNodeWithText("Scan").performClick()
        await(1)
        assertEquals("Scanning needs Google Play services.", ShadowToast.getTextOfLatestToast())
        installPlayServices()
        app.onNodeWithText("Scan").performClick()
        await(2)
        assertEquals("The scanner is unavailable.", ShadowToast.getTextOfLatestToast())
        app.onNodeWithText("Scan").assertIsEnabled()
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertNull(shadowOf(app.activity).lastIntentSenderRequest)
    }
}
