// Stand-in for ML Kit's Text result (com.google.mlkit.vision.text): the blocks, lines and words
// that the tesseract-backed TextRecognizer beside it reads from tesseract's TSV output.
package com.google.mlkit.vision.text

import android.graphics.Rect

/** The full text, one line of words per text line, and its blocks. */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    /**
     * Unlike ML Kit's, blocks and lines here carry no text or box.
     */
    class TextBlock(val lines: List<Line>)

    class Line(val elements: List<Element>)

    /** A word, its box in pixels of the image and its confidence from 0 to 1. */
    class Element(val text: String, val boundingBox: Rect?, val confidence: Float)
}
