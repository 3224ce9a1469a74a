/*
 * Guards the self-update path. A release URL must be absolute https with a host. A download is
 * streamed through copyVerified, which caps its length and computes SHA-256 against the expected
 * UpdateApk entry, and verifyFile repeats those checks for a copy already on disk. The parsed
 * candidate is then compared with the release and the installed app. Every rejection is an
 * UpdateException carrying an UpdateError, so callers handle a single exception type. The object
 * holds no state, and the download name and its directory check keep stored APKs to one
 * predictable file per version.
 */
package com.bravinia.clairscan.update

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest

/**
 * The checks every update URL, download and candidate APK must pass; each failure is an
 * UpdateException with its reason.
 */
internal object UpdateTrust {

    /**
     * Only absolute https URLs with a host pass; anything else, including an unparsable one, is
     * UNSAFE_URL.
     */
    fun validateUrl(url: String): URI {
        // The URI constructor only checks syntax. A malformed string such as one with a space
        // raises URISyntaxException, which is wrapped so the cause is kept.
        val uri = try {
            URI(url)
        } catch (error: URISyntaxException) {
            throw UpdateException(UpdateError.UNSAFE_URL, error)
        }
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) {
            throw UpdateException(UpdateError.UNSAFE_URL)
        }
        return uri
    }

    /**
     * Copies input to output (none when null) while counting and hashing. More bytes than expected
     * stop the copy before they are written; the final count and SHA-256 must match the apk entry.
     */
    fun copyVerified(
        input: InputStream,
        output: OutputStream?,
        apk: UpdateApk,
        checkActive: () -> Unit,
        progress: (Long) -> Unit,
    ) {
        // A fresh digest per call, so concurrent downloads never share hashing state.
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            // Checked before every read, so a throwing checkActive aborts between chunks and
            // nothing more is written.
            checkActive()
            val count = input.read(buffer)
            if (count == -1) break
            total += count
            // The check runs before the write. With sizeBytes 10 and two 8-byte reads, total
            // reaches 16 and the copy throws, so output holds only the first 8 bytes and never
            // more than sizeBytes.
            if (total > apk.sizeBytes) throw UpdateException(UpdateError.SIZE_MISMATCH)
            digest.update(buffer, 0, count)
            // With a null output the bytes are only counted and hashed, which is how verifyFile
            // reuses this loop.
            output?.write(buffer, 0, count)
            progress(total)
        }
        // Catches a stream that ends early; an overlong one was already stopped inside the loop.
        if (total != apk.sizeBytes) throw UpdateException(UpdateError.SIZE_MISMATCH)
        // toHex yields lowercase hex and the comparison is case-sensitive, so apk.sha256 must be
        // lowercase to match.
        if (digest.digest().toHex() != apk.sha256) throw UpdateException(UpdateError.HASH_MISMATCH)
    }

    /**
     * The same size and hash checks on a file already on disk; a missing file throws
     * FileNotFoundException.
     */
    fun verifyFile(file: File, apk: UpdateApk, checkActive: () -> Unit) {
        // use closes the stream even when a check throws. Progress is ignored by passing an empty
        // lambda.
        file.inputStream().use { input -> copyVerified(input, null, apk, checkActive) {} }
    }

    /**
     * The candidate must be the installed package, exactly the release's version and newer than the
     * installed one, runnable on this device (its minimum SDK at most sdkInt), and signed by the
     * installed app's signers.
     */
    fun verifyIdentity(release: UpdateRelease, installed: ApkIdentity, candidate: ApkIdentity, sdkInt: Int) {
        if (candidate.packageName != installed.packageName) throw UpdateException(UpdateError.WRONG_PACKAGE)
        // The candidate must equal the release in both code and name and be strictly newer than
        // the installed code. With installed 5 and release 5, WRONG_VERSION is thrown, so a
        // same-version reinstall is refused.
        if (
            candidate.versionCode != release.versionCode ||
            candidate.versionName != release.versionName ||
            candidate.versionCode <= installed.versionCode
        ) throw UpdateException(UpdateError.WRONG_VERSION)
        // With sdkInt 26, a candidate whose minSdk is 28 is INCOMPATIBLE, and one with minSdk 26
        // passes.
        if (candidate.minSdk > sdkInt) throw UpdateException(UpdateError.INCOMPATIBLE)
        // Sets compare without order; an unsigned candidate never matches.
        if (candidate.signerDigests.isEmpty() || candidate.signerDigests != installed.signerDigests) {
            throw UpdateException(UpdateError.UNTRUSTED_SIGNATURE)
        }
    }

    /**
     * Same lowercase hex form as copyVerified, so results from both can be compared directly.
     */
    fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

    /**
     * versionCode 12 gives "update-12.apk".
     */
    fun fileName(release: UpdateRelease): String = "update-${release.versionCode}.apk"

    /**
     * Only the name fileName gives for this release, directly inside the downloads directory, is
     * accepted; comparing canonical parents rejects a file that leaves it through a symlink.
     */
    fun resolveDownloadedFile(directory: File, fileName: String, release: UpdateRelease): File {
        val file = File(directory, fileName)
        // The name check rejects "../x.apk" and any other name. canonicalFile resolves symlinks,
        // so a file named correctly but linking outside the directory has a different canonical
        // parent. Resolving canonical paths can throw IOException.
        if (fileName != fileName(release) || file.canonicalFile.parentFile != directory.canonicalFile) {
            throw UpdateException(UpdateError.INVALID_APK)
        }
        return file
    }

    /**
     * For a negative Byte, Formatter adds 256 before printing, so -1 becomes "ff". Each byte gives
     * two characters, and a 32-byte SHA-256 gives 64.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
