/*
 * Fetches an update catalog and downloads APK files over HTTPS. Redirects are refused, only
 * identity encoding is accepted, body sizes are bounded, and each request has an overall deadline.
 * Every request follows the same steps: connection() opens and configures it, checkResponse() vets
 * the status and encoding, and a read loop checks coroutine cancellation and the deadline between
 * reads. A finally block then calls close(). activeConnection holds the latest open connection, so
 * another thread can obtain a lambda that disconnects it while a read is blocked.
 */
package com.bravinia.clairscan.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class UpdateHttpClient {

    /**
     * Volatile because connection() and close() write this field on the request thread, while
     * activeRequestCancellation() may read it from another thread.
     */
    @Volatile
    private var activeConnection: HttpsURLConnection? = null

    /**
     * The connection is captured when this is called, so the lambda disconnects that one even if a
     * later request replaces the field. The result is null when no request is open.
     */
    fun activeRequestCancellation(): (() -> Unit)? {
        val connection = activeConnection ?: return null
        return { connection.disconnect() }
    }

    suspend fun fetchCatalog(packageName: String): UpdateCatalog {
        val context = coroutineContext
        val startedAt = System.nanoTime()
        val connection = connection("https://updates.example/update.json")
        try {
            checkResponse(connection)
            // contentLengthLong is -1 when the length is unknown, so this rejects only an
            // advertised oversize body. The read loop enforces the limit for every response.
            if (connection.contentLengthLong > UpdateJson.MAX_MANIFEST_BYTES) {
                throw UpdateException(UpdateError.INVALID_MANIFEST)
            }
            val bytes = ByteArrayOutputStream()
            connection.inputStream.buffered().use { input ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    // Checked before each blocking read, so cancellation or the 60 s total
                    // deadline take effect between 8 KiB chunks. A single read is bounded only by
                    // the 20 s read timeout.
                    context.ensureActive()
                    checkDeadline(startedAt, 60_000L)
                    val count = input.read(buffer)
                    if (count == -1) break
                    // The check runs before writing, so the buffer never holds more than
                    // MAX_MANIFEST_BYTES.
                    if (bytes.size() + count > UpdateJson.MAX_MANIFEST_BYTES) {
                        throw UpdateException(UpdateError.INVALID_MANIFEST)
                    }
                    bytes.write(buffer, 0, count)
                }
            }
            return UpdateJson.decodeCatalog(bytes.toString("UTF-8"), packageName)
        } finally {
            close(connection)
        }
    }

    suspend fun download(
        apk: UpdateApk,
        destination: File,
        progress: (Long) -> Unit
    ) {
        val context = coroutineContext
        val startedAt = System.nanoTime()
        val connection = connection(apk.url)
        try {
            checkResponse(connection)
            val advertised = connection.contentLengthLong
            // An unknown length (-1) skips this check. Otherwise the advertised length must equal
            // the catalog's size exactly.
            if (advertised >= 0 && advertised != apk.sizeBytes) {
                throw UpdateException(UpdateError.SIZE_MISMATCH)
            }
            val parent = destination.parentFile!!
            if (!parent.isDirectory && !parent.mkdirs()) {
                throw UpdateException(UpdateError.STORAGE)
            }
            val stream = try {
                // false truncates any existing file. A failure to open the file is reported as
                // STORAGE.
                FileOutputStream(destination, false)
            } catch (error: Exception) {
                throw UpdateException(UpdateError.STORAGE, error)
            }
            stream.use { output ->
                connection.inputStream.buffered().use { input ->
                    var lastProgressAt = 0L
                    UpdateTrust.copyVerified(
                        input,
                        output,
                        apk,
                        {
                            context.ensureActive()
                            checkDeadline(startedAt, 600_000L)
                        },
                        { downloaded ->
                            val now = System.nanoTime()
                            // Throttle progress reports, but always report completion.
                            if (downloaded == apk.sizeBytes || now - lastProgressAt >= 100_000_000L) {
                                lastProgressAt = now
                                progress(downloaded)
                            }
                        }
                    )
                }
                output.flush()
                // Syncing forces the written bytes to storage before the stream closes and
                // download() returns.
                output.fd.sync()
            }
        } finally {
            close(connection)
        }
    }

    private fun connection(url: String): HttpsURLConnection {
        val connection = UpdateTrust.validateUrl(url).toURL()
            .openConnection() as? HttpsURLConnection
            ?: throw UpdateException(UpdateError.UNSAFE_URL)
        connection.requestMethod = "GET"
        // With redirects off, a 3xx response reaches checkResponse as REDIRECT instead of being
        // followed to a URL that never passed validateUrl.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.useCaches = false
        // Requesting identity, together with checkResponse rejecting any other encoding, keeps
        // byte counts and contentLength measured on the raw body.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty(
            "Accept",
            if (url == "https://updates.example/update.json") "application/json"
            else "application/vnd.android.package-archive"
        )
        connection.setRequestProperty("User-Agent", "ClairScan-Updater/1")
        // This replaces any earlier active connection, so cancellation reaches only the most
        // recent request.
        activeConnection = connection
        return connection
    }

    private fun checkResponse(connection: HttpsURLConnection) {
        when (connection.responseCode) {
            HttpURLConnection.HTTP_OK -> Unit
            in 300..399 -> throw UpdateException(UpdateError.REDIRECT)
            else -> throw UpdateException(UpdateError.NETWORK)
        }
        val encoding = connection.contentEncoding
        if (!encoding.isNullOrBlank() && !encoding.equals("identity", ignoreCase = true)) {
            throw UpdateException(UpdateError.NETWORK)
        }
    }

    private fun checkDeadline(startedAt: Long, maximumMillis: Long) {
        // The elapsed nanoseconds are converted to milliseconds. For example, 60_001 ms against a
        // 60_000 limit throws. This throws SocketTimeoutException rather than UpdateException.
        if ((System.nanoTime() - startedAt) / 1_000_000L > maximumMillis) {
            throw SocketTimeoutException("Update request timed out")
        }
    }

    private fun close(connection: HttpsURLConnection) {
        // The identity check keeps the close of an older connection from clearing a newer one.
        if (activeConnection === connection) activeConnection = null
        connection.disconnect()
    }
}
