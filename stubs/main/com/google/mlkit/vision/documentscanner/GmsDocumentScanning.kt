// Stand-in for ML Kit's GmsDocumentScanning (com.google.mlkit.vision.documentscanner): hands out
// the stand-in scanner beside it.
package com.google.mlkit.vision.documentscanner

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner(options)
}
