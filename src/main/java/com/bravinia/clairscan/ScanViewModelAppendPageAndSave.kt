/*
 * Appends the page after the document's existing pages on a copy and returns the repository's
 * saved result.
 */
package com.bravinia.clairscan

import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.data.ScanPage

suspend fun ScanViewModel.appendPageAndSave(document: ScanDocument, page: ScanPage): ScanDocument =
    repository.saveDocument(document.copy(pages = document.pages + page))
