/*
 * Synchronously renames a document through the repository and returns the document it gives back.
 */
package com.bravinia.clairscan

import com.bravinia.clairscan.data.ScanDocument

internal fun ScanViewModel.storeRename(id: String, title: String): ScanDocument =
    repository.renameDocument(id, title)
