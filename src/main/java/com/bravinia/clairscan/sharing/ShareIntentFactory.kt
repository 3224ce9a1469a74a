/*
 * Builds a share intent that grants temporary read access to exported files through this app's
 * FileProvider, whose authority is the package name plus ".fileprovider".
 */
package com.bravinia.clairscan.sharing

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.bravinia.clairscan.export.ExportResult

object ShareIntentFactory {
    fun create(context: Context, result: ExportResult): Intent {
        require(result.files.isNotEmpty()) { "No exported files" }
        val uris = result.files.map {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it)
        }
        // One file gives ACTION_SEND with a single EXTRA_STREAM; more give ACTION_SEND_MULTIPLE
        // with a list.
        return Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
            type = result.mimeType
            if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris.single()) else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            // ClipData carries every URI so the read-permission flag covers all of them.
            clipData = ClipData.newUri(context.contentResolver, result.displayName, uris.first()).also { clip ->
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
