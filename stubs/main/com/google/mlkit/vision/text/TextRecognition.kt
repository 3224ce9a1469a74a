// Stand-in for ML Kit's TextRecognition (com.google.mlkit.vision.text): hands out the
// tesseract-backed TextRecognizer beside it.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer(options)
}
