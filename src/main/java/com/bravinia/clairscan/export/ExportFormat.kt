package com.bravinia.clairscan.export

/**
 * The three PDF formats share one extension; each export writes into its own folder, so their
 * files never meet.
 */
enum class ExportFormat(val extension: String, val mimeType: String) {
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    PDF("pdf", "application/pdf"),
    SEARCHABLE_PDF("pdf", "application/pdf"),
    CLEAN_TEXT_PDF("pdf", "application/pdf"),
    JPEG("jpg", "image/jpeg"),
    PNG("png", "image/png"),
}
