/*
 * Runs the export on the IO dispatcher and sends a warning message first if the result has
 * warnings, then sends the ready event with the result and requested action.
 */
package com.bravinia.clairscan

import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.export.ExportFormat
import com.bravinia.clairscan.ui.ExportAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ScanViewModel.exportAndNotify(action: ExportAction, document: ScanDocument, format: ExportFormat) {
    val result = withContext(Dispatchers.IO) { exporter.export(document, format) }
    if (result.warnings.isNotEmpty()) {
        eventChannel.send(AppEvent.Message(text(R.string.op_pdf_warning)))
    }
    eventChannel.send(AppEvent.ExportReady(result, action))
}
