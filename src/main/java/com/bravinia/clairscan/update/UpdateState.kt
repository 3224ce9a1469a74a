/*
 * Snapshot of update progress; every field except the installed version defaults to idle, empty,
 * zero or null.
 */
package com.bravinia.clairscan.update

internal data class UpdateState(
    val installedVersionCode: Long,
    val installedVersionName: String,
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val latest: UpdateRelease? = null,
    val releases: List<UpdateRelease> = emptyList(),
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val error: UpdateError? = null,
)
