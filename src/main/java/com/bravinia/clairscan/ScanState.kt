package com.bravinia.clairscan

import com.bravinia.clairscan.data.ScanDocument

/** UI state: the documents, the current selection and page, and progress. */
data class ScanState(
    val documents: List<ScanDocument> = emptyList(),
    val selectedId: String? = null,
    val pageIndex: Int = 0,
    val busy: Boolean = false,
    val progress: String? = null,
) {
    /**
     * Null when nothing is selected or no document has that id; duplicate ids yield the first.
     */
    val selectedDocument: ScanDocument?
        get() = documents.firstOrNull { it.id == selectedId }
}
