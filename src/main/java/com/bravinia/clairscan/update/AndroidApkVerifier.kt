/*
 * Verifies a downloaded update APK before install. verify first has UpdateTrust check the file
 * against the release's apk entry, then parses the archive and compares its identity with the
 * installed app's. identity() reduces package info to name, versions, minimum SDK and signer
 * digests.
 */
package com.bravinia.clairscan.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileNotFoundException

class AndroidApkVerifier(context: Context) {
    private val packageName = context.packageName
    private val packageManager = context.packageManager

    @Throws(UpdateException::class)
    fun installedIdentity(): ApkIdentity =
        identity(packageManager.getPackageInfo(packageName, signatureFlags()))

    @Throws(UpdateException::class, FileNotFoundException::class)
    fun verify(release: UpdateRelease, file: File, checkActive: () -> Unit = {}) {
        // A release without an apk entry fails as NO_UPDATE before the file is touched.
        val apk = release.apk ?: throw UpdateException(UpdateError.NO_UPDATE)
        UpdateTrust.verifyFile(file, apk, checkActive)
        // Called again after the file check so the caller can stop the run before parsing and
        // comparison.
        checkActive()
        // The package manager returns null for a file it cannot parse, which is reported as
        // INVALID_APK.
        val archive = packageManager.getPackageArchiveInfo(file.absolutePath, signatureFlags())
            ?: throw UpdateException(UpdateError.INVALID_APK)
        UpdateTrust.verifyIdentity(
            release = release,
            installed = installedIdentity(),
            candidate = identity(archive),
            sdkInt = Build.VERSION.SDK_INT,
        )
    }

    @Throws(UpdateException::class)
    private fun identity(info: PackageInfo): ApkIdentity {
        // With a single signer, only the current certificate (last in the rotation history) counts.
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo
            // With several signers, every current signer is kept and rotation history is ignored.
            if (signingInfo?.hasMultipleSigners() == true) {
                signingInfo.apkContentsSigners?.toList()
            } else {
                listOfNotNull(signingInfo?.signingCertificateHistory?.lastOrNull())
            }
        } else {
            // Below API 28 the older signatures array is read instead.
            info.signatures?.toList()
        }
        return ApkIdentity(
            packageName = info.packageName,
            versionCode = PackageInfoCompat.getLongVersionCode(info),
            versionName = info.versionName.orEmpty(),
            minSdk = info.applicationInfo?.minSdkVersion
                ?: throw UpdateException(UpdateError.INVALID_APK),
            signerDigests = (signers ?: emptyList())
                .map { UpdateTrust.digest(it.toByteArray()) }
                .toSet(),
        )
    }

    private fun signatureFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
}
