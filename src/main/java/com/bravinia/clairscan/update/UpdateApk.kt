/*
 * Where to fetch an APK, with its expected sha256 and size in bytes.
 */
package com.bravinia.clairscan.update

data class UpdateApk(
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
)
