// Stand-in for ML Kit's GmsDocumentScannerOptions (com.google.mlkit.vision.documentscanner, a screen
// of Play services that no registry serves): the stand-in scanner is the scanner's gallery import.
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor(
    internal val galleryImportAllowed: Boolean,
    internal val pageLimit: Int,
) {
    class Builder {
        private var galleryImportAllowed = false
        // 0 sets no limit.
        private var pageLimit = 0

        fun setGalleryImportAllowed(allowed: Boolean) = apply { galleryImportAllowed = allowed }

        fun setPageLimit(limit: Int) = apply { pageLimit = limit }

        // The picked images are returned as they are: the picker has no formats or modes to set.
        fun setResultFormats(format: Int, vararg more: Int) = this

        fun setScannerMode(mode: Int) = this

        fun build() = GmsDocumentScannerOptions(galleryImportAllowed, pageLimit)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val SCANNER_MODE_FULL = 1
    }
}
