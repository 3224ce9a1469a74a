/*
 * Identity fields of an APK, compared between the installed app and a download.
 */
package com.bravinia.clairscan.update

data class ApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val signerDigests: Set<String>,
)
