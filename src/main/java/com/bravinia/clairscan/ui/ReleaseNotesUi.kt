/*
 * Immutable release-notes record holding the version code and name, the publish text and the note
 * lines.
 */
package com.bravinia.clairscan.ui

data class ReleaseNotesUi(
    val versionCode: Int,
    val versionName: String,
    val publishedAt: String,
    val notes: List<String>,
)
