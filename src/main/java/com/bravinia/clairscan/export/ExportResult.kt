/*
 * Carries an export's output files, MIME type, display name and any warnings.
 */
package com.bravinia.clairscan.export

import java.io.File

data class ExportResult(
    val files: List<File>,
    val mimeType: String,
    val displayName: String,
    val warnings: List<String> = emptyList(),
)
