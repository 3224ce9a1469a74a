/*
 * Replaces pages whose id matches the given page, keeping their order, and saves the copy; with no
 * match the pages stay unchanged.
 */
package com.bravinia.clairscan

import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.data.ScanPage

suspend fun ScanViewModel.replacePageAndSave(document: ScanDocument, page: ScanPage): ScanDocument =
    repository.saveDocument(
        document.copy(pages = document.pages.map { if (it.id == page.id) page else it }),
    )
