/*
 * Pairs font-ready text with how many code points became '?'.
 */
package com.bravinia.clairscan.export

internal data class PreparedFontText(
    val text: String,
    val replacementCount: Int,
)
