/*
 * Renders a grid cell as a DocumentCard for the ScanDocument at that index, disabled while busy;
 * the click handler is remembered per callback and document, and a non-ScanDocument item makes the
 * cast throw.
 */
package com.bravinia.clairscan.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bravinia.clairscan.data.ScanDocument

internal class DocumentLibraryItemContent(
    private val items: List<Any>,
    private val busy: Boolean,
    private val onOpenDocument: (String) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val doc = items[index] as ScanDocument
        val openDocument = remember(onOpenDocument, doc) { { onOpenDocument(doc.id) } }
        DocumentCard(doc, enabled = !busy, onClick = openDocument)
    }
}
