package com.bravinia.clairscan.export

internal object FontText {
    // Turns every whitespace code point into a plain space and replaces each code point
    // the font does not support with '?', counting the replacements.
    fun prepare(text: String, supports: (String) -> Boolean): PreparedFontText {
        val prepared = StringBuilder()
        var replacements = 0
        var index = 0
        while (index < text.length) {
            val codePoint = Character.codePointAt(text, index)
            // Stepping by charCount keeps surrogate pairs together, so one emoji yields one '?',
            // not two.
            index += Character.charCount(codePoint)
            // Whitespace never reaches supports and never counts as a replacement.
            if (Character.isWhitespace(codePoint)) {
                prepared.append(' ')
            } else {
                val value = String(Character.toChars(codePoint))
                if (supports(value)) {
                    prepared.append(value)
                } else {
                    prepared.append('?')
                    replacements += 1
                }
            }
        }
        return PreparedFontText(prepared.toString(), replacements)
    }
}
