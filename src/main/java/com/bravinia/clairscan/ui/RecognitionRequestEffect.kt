/*
 * Advances a pending recognition request held in recognitionPageId; with no pending id it does
 * nothing, and a different or missing page clears the request.
 */
package com.bravinia.clairscan.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.data.ScanPage

internal fun handleRecognitionRequest(
    page: ScanPage?,
    clearRecognitionRequest: () -> Unit,
    busy: Boolean,
    document: ScanDocument?,
    recognitionPageId: MutableState<String?>,
    recognitionStarted: MutableState<Boolean>,
    recognitionTimestamp: MutableLongState,
    draftText: MutableState<String?>,
) {
    val pendingId = recognitionPageId.value ?: return
    when {
        page?.id != pendingId -> clearRecognitionRequest()
        busy -> recognitionStarted.value = true
        // When not busy, a changed document timestamp copies the page's export text into the
        // draft; an unchanged one clears the request only after busy was seen.
        document?.updatedAtMillis != recognitionTimestamp.longValue -> {
            draftText.value = page.exportText
            clearRecognitionRequest()
        }
        recognitionStarted.value -> clearRecognitionRequest()
    }
}
