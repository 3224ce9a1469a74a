/*
 * Holds one page's image, size, recognized text, optional edit and words.
 */
package com.bravinia.clairscan.data

import java.util.UUID

data class ScanPage(
    val id: String = UUID.randomUUID().toString(),
    val imagePath: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val recognizedText: String = "",
    val editedText: String? = null,
    val words: List<OcrWord> = emptyList(),
    val originalImagePath: String? = null,
) {
    /**
     * An edit overrides the recognized text, even when it is empty.
     */
    val exportText: String
        get() = editedText ?: recognizedText

    /**
     * An edit equal to the recognized text counts as no edit.
     */
    val hasTextEdits: Boolean
        get() = editedText != null && editedText != recognizedText
}
