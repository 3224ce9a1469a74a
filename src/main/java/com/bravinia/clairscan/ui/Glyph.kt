/*
 * A fixed set of nine glyph identifiers, visible only inside this module.
 */
package com.bravinia.clairscan.ui

internal enum class Glyph { SCAN, IMPORT, DOCUMENT, BACK, NEXT, EDIT, EXPORT, LOCK, SETTINGS }
