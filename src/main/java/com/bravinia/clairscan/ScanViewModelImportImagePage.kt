/*
 * Imports one page from the given URI through the repository.
 */
package com.bravinia.clairscan

import android.net.Uri
import com.bravinia.clairscan.data.ScanPage

suspend fun ScanViewModel.importImagePage(uri: Uri): ScanPage = repository.importPage(uri)
