/*
 * Record for a scanned document with a random UUID id and an update time that starts equal to
 * creation time.
 */
package com.bravinia.clairscan.data

import java.util.UUID

data class ScanDocument(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val updatedAtMillis: Long = createdAtMillis,
    val pages: List<ScanPage> = emptyList(),
)
