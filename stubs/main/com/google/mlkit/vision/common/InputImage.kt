// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): it only keeps the image file,
// which the tesseract-backed TextRecognizer (stubs/main/com/google/mlkit/vision/text) reads.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Unlike ML Kit, no file is read here.
 */
class InputImage private constructor(internal val file: File) {
    companion object {
        /** Takes a file uri, as LocalTextRecognizer passes. */
        fun fromFilePath(context: Context, uri: Uri): InputImage = InputImage(File(requireNotNull(uri.path)))
    }
}
