/*
 * Imports up to 50 image URIs into a new or existing scan document, one page at a time. Each page
 * is imported, appended and saved, then replaced with its text recognition result; file work runs
 * on the IO dispatcher. The view model reloads after every URI. Afterwards the state selects the
 * document at its first new page, and at most one message reports import failures, else OCR
 * failures, else that no page has text.
 */
package com.bravinia.clairscan

import android.net.Uri
import com.bravinia.clairscan.data.ScanDocument
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun runImport(viewModel: ScanViewModel, uris: List<Uri>, existingDocument: ScanDocument?) {
    // Only the first 50 images are imported
    if (uris.size > 50) {
        // The warning is sent, but the import still goes ahead with the first 50.
        viewModel.eventChannel.send(AppEvent.Message(viewModel.text(R.string.op_import_limit)))
    }
    val document = existingDocument ?: ScanDocument(
        id = UUID.randomUUID().toString(),
        title = viewModel.text(
            R.string.op_document_title,
            DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT,
            ).format(Date()),
        ),
    )
    // Each save returns the updated document, which feeds the next step, so later pages build on
    // earlier ones.
    var current = document
    var ocrFailures = 0
    var importFailures = 0
    val selectedUris = uris.take(50)
    selectedUris.forEachIndexed { index, uri ->
        viewModel.mutableState.update {
            it.copy(
                progress = viewModel.text(R.string.op_page_progress, index + 1, selectedUris.size),
            )
        }
        try {
            val page = withContext(Dispatchers.IO) {
                viewModel.importImagePage(uri)
            }
            // The page is saved before recognition, so an OCR failure cannot lose it.
            current = withContext(Dispatchers.IO) {
                viewModel.appendPageAndSave(current, page)
            }
            // A failed recognition keeps the imported page and only counts as an OCR failure
            try {
                val result = viewModel.recognizer.recognize(page)
                current = withContext(Dispatchers.IO) {
                    viewModel.replacePageAndSave(current, result)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it stops the whole import rather than counting as a
                // failure.
                throw error
            } catch (_: Exception) {
                ocrFailures += 1
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed import or append skips that page's OCR, and the loop goes on.
            importFailures += 1
        }
        viewModel.reload()
    }
    // pageIndex is the old page count clamped to the last index: 3 existing pages plus 2 new gives
    // 3; if every import fails, 3 clamps to 2.
    if (current.pages.isNotEmpty()) {
        viewModel.mutableState.update {
            it.copy(
                selectedId = current.id,
                pageIndex = (existingDocument?.pages?.size ?: 0).coerceAtMost(current.pages.lastIndex),
            )
        }
    }
    // Import failures take precedence, so OCR failures go unreported when both occur.
    if (importFailures > 0) {
        viewModel.eventChannel.send(
            AppEvent.Message(
                viewModel.text(R.string.op_import_partial, importFailures)
            )
        )
        return
    }
    if (ocrFailures > 0) {
        viewModel.eventChannel.send(AppEvent.Message(viewModel.text(R.string.op_ocr_partial)))
        return
    }
    // Existing pages count too.
    if (current.pages.any { it.recognizedText.isNotBlank() }) {
        return
    }
    viewModel.eventChannel.send(AppEvent.Message(viewModel.text(R.string.op_no_text)))
}
