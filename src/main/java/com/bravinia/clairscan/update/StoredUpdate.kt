/*
 * A catalog plus an optional downloaded file name and a flag for a pending install permission.
 */
package com.bravinia.clairscan.update

data class StoredUpdate(
    val catalog: UpdateCatalog,
    val downloadedFileName: String? = null,
    val awaitingInstallPermission: Boolean = false,
)
