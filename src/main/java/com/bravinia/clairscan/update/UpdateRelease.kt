/*
 * Describes one published release, whose APK entry is optional and defaults to null.
 */
package com.bravinia.clairscan.update

data class UpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val publishedAt: String,
    val minSdk: Int,
    val notes: ReleaseNotes,
    val apk: UpdateApk? = null,
)
