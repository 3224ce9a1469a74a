/*
 * Passes the page to the repository to reprocess its image, returning the resulting page.
 */
package com.bravinia.clairscan

import com.bravinia.clairscan.data.ScanPage

internal suspend fun ScanViewModel.reprocessPage(page: ScanPage): ScanPage =
    repository.reprocessPageImage(page)
