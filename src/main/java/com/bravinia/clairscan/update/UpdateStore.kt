/*
 * Keeps pending-update metadata in an atomically replaced JSON file under filesDir, and moves a
 * finished download from a cache partial file into the downloads directory. read decodes at most
 * MAX_MANIFEST_BYTES through UpdateJson, passing the package name along. write enforces the same
 * cap, so anything it stores can be read back within the limit. Storage failures in write and
 * commitDownload surface as UpdateException with STORAGE.
 */
package com.bravinia.clairscan.update

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

internal class UpdateStore(context: Context) {
    private val packageName = context.packageName
    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite, so a crash mid-write
     * leaves the previous record intact.
     */
    private val metadata = AtomicFile(File(context.filesDir, "update/pending.json"))
    val downloadsDirectory = File(context.cacheDir, "updates")
    val partialFile = File(context.cacheDir, "update-download/pending.apk.part")

    // Missing or unreadable metadata yields null instead of an error.
    fun read(): StoredUpdate? = try {
        metadata.openRead().use { input ->
            UpdateJson.decodeStored(input.readBytesBounded(UpdateJson.MAX_MANIFEST_BYTES).decodeToString(), packageName)
        }
    } catch (error: IOException) {
        null
    } catch (error: RuntimeException) {
        null
    }

    fun write(record: StoredUpdate) {
        val bytes = UpdateJson.encodeStored(record).encodeToByteArray()
        if (bytes.size > UpdateJson.MAX_MANIFEST_BYTES) throw UpdateException(UpdateError.STORAGE)
        // parentFile cannot be null here because the path always contains the update directory.
        if (!metadata.baseFile.parentFile!!.isDirectory && !metadata.baseFile.parentFile!!.mkdirs()) {
            throw UpdateException(UpdateError.STORAGE)
        }
        val output = try {
            metadata.startWrite()
        } catch (error: IOException) {
            throw UpdateException(UpdateError.STORAGE, error)
        }
        try {
            output.write(bytes)
            metadata.finishWrite(output)
        } catch (error: IOException) {
            // failWrite discards the unfinished file, so the previously committed metadata stays
            // in place.
            metadata.failWrite(output)
            throw UpdateException(UpdateError.STORAGE, error)
        }
    }

    fun commitDownload(release: UpdateRelease): File {
        if (!downloadsDirectory.isDirectory && !downloadsDirectory.mkdirs()) {
            throw UpdateException(UpdateError.STORAGE)
        }
        val target = UpdateTrust.resolveDownloadedFile(
            downloadsDirectory,
            UpdateTrust.fileName(release),
            release,
        )
        // renameTo reports failure by returning false rather than throwing, for example when no
        // partial file exists.
        if (!partialFile.renameTo(target)) throw UpdateException(UpdateError.STORAGE)
        return target
    }

    // Reads the whole stream, failing once more than limit bytes arrive.
    private fun InputStream.readBytesBounded(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = read(buffer)
            if (count == -1) return output.toByteArray()
            // Example: with a limit of 100 and 96 bytes already buffered, a read of 8 gives 104
            // and fails before anything is written.
            if (output.size() + count > limit) throw IOException("Update metadata is too large")
            output.write(buffer, 0, count)
        }
    }
}
