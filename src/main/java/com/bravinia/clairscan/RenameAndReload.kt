/*
 * Renames a document on the IO dispatcher, then reloads once the write has finished.
 */
package com.bravinia.clairscan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ScanViewModel.renameAndReload(
    id: String,
    title: String,
) {
    withContext(Dispatchers.IO) { storeRename(id, title) }
    reload()
}
