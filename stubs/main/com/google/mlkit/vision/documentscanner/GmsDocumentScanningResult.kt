// Stand-in for ML Kit's GmsDocumentScanningResult (com.google.mlkit.vision.documentscanner): the
// images that the stand-in scanner's picker returned, one page each.
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

class GmsDocumentScanningResult private constructor(val pages: List<Page>) {
    class Page(val imageUri: Uri)

    companion object {
        /** Several picked images come as clip data, a single one as the intent's data. */
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            intent ?: return null
            val clip = intent.clipData
            val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } else listOfNotNull(intent.data)
            return GmsDocumentScanningResult(uris.map(::Page))
        }
    }
}
