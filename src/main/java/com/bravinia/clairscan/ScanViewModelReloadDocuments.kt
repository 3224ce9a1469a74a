/*
 * Reloads the document list by delegating to the view model's reload.
 */
package com.bravinia.clairscan

suspend fun ScanViewModel.reloadDocuments() {
    reload()
}
