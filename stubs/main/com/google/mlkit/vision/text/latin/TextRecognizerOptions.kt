// Stand-in for ML Kit's Latin-script recognizer options (com.google.mlkit.vision.text.latin): they
// name the tesseract language data (Debian's tesseract-ocr-eng) that reads Latin script.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(internal val language: String) {
    companion object {
        /**
         * English data only, unlike ML Kit's multi-language Latin model.
         */
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
