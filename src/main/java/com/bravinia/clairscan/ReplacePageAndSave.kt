/*
 * Replaces the page whose id equals pageId with the recognized page and saves a copy of the
 * document.
 */
package com.bravinia.clairscan

import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.data.ScanPage

internal fun ScanViewModel.replacePageAndSave(
    document: ScanDocument,
    pageId: String,
    recognized: ScanPage,
): ScanDocument {
    // Page order is kept, and with no matching id the pages are saved unchanged.
    val pages = document.pages.map { if (it.id == pageId) recognized else it }
    return repository.saveDocument(document.copy(pages = pages))
}
