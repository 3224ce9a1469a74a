/*
 * Synchronously writes one page's text through the repository, returning the document it gives
 * back.
 */
package com.bravinia.clairscan

import com.bravinia.clairscan.data.ScanDocument

internal fun ScanViewModel.storeText(id: String, pageId: String, text: String): ScanDocument =
    repository.updatePageText(id, pageId, text)
