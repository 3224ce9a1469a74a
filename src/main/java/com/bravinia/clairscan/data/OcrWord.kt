/*
 * A recognized word with its bounding box and optional confidence.
 */
package com.bravinia.clairscan.data

data class OcrWord(
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val confidence: Float? = null,
)
