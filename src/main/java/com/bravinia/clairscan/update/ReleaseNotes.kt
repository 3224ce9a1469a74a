/*
 * Two lists of release note lines, en and fr, both empty by default.
 */
package com.bravinia.clairscan.update

data class ReleaseNotes(
    val en: List<String> = emptyList(),
    val fr: List<String> = emptyList(),
)
