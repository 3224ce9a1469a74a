/*
 * Re-runs image processing and text recognition for one page, then saves the result and reloads
 * only when the recognized text is not blank.
 */
package com.bravinia.clairscan

import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.data.ScanPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ScanViewModel.improvePage(page: ScanPage, document: ScanDocument, pageId: String) {
    val improved = withContext(Dispatchers.IO) { reprocessPage(page) }
    val recognized = recognizer.recognize(improved)
    // With blank text, nothing is saved or reloaded; the user only gets a message.
    if (recognized.recognizedText.isBlank()) {
        eventChannel.send(AppEvent.Message(text(R.string.op_no_text)))
        return
    }
    withContext(Dispatchers.IO) { replacePageAndSave(document, pageId, recognized) }
    reload()
}
