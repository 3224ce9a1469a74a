/*
 * Writes an export result's files to a user-chosen location on the IO dispatcher, then posts a
 * saved message.
 */
package com.bravinia.clairscan

import android.app.Application
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.bravinia.clairscan.export.ExportResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ScanViewModel.copyExportTo(isFolder: Boolean, target: Uri, result: ExportResult) {
    withContext(Dispatchers.IO) {
        val resolver = getApplication<Application>().contentResolver
        if (isFolder) {
            // Folder mode creates one new file for each exported file in the chosen tree, using
            // the result's MIME type and each file's name.
            val tree = DocumentFile.fromTreeUri(getApplication<Application>(), target)
                ?: throw IOException("Invalid folder")
            result.files.forEach { file ->
                val created = tree.createFile(result.mimeType, file.name)
                    ?: throw IOException("Cannot create export")
                // A null from the tree or resolver throws IOException, so files already written
                // stay and the message is not sent.
                val stream = resolver.openOutputStream(created.uri, "w")
                    ?: throw IOException("Cannot write export")
                stream.use { out ->
                    file.inputStream().use { input -> input.copyTo(out) }
                }
            }
        } else {
            // Single-target mode needs exactly one file, because single() throws if the result
            // holds none or several.
            val stream = resolver.openOutputStream(target, "w")
                ?: throw IOException("Cannot write export")
            stream.use { out ->
                result.files.single().inputStream().use { input -> input.copyTo(out) }
            }
        }
    }
    eventChannel.send(AppEvent.Message(text(R.string.op_saved)))
}
