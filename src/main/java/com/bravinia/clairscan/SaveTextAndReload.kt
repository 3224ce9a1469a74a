/*
 * Stores one page's edited text on the IO dispatcher, then reloads after the write completes.
 */
package com.bravinia.clairscan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ScanViewModel.saveTextAndReload(
    id: String,
    pageId: String,
    text: String,
) {
    withContext(Dispatchers.IO) { storeText(id, pageId, text) }
    reload()
}
