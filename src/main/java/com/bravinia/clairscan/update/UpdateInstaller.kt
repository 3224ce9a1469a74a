/*
 * Builds the intents that hand an update to the system. One opens the unknown-sources permission
 * screen on API 26+, and the other installs an APK from cache/updates through a FileProvider URI.
 * Both intents pass through targetSystemHandler, which pins them to a single enabled, exported
 * system activity or throws INSTALLER_UNAVAILABLE.
 */
package com.bravinia.clairscan.update

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

internal class UpdateInstaller(private val context: Context) {

    /**
     * Before Android O there is no per-app install permission, so this returns false there.
     */
    fun needsPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(): Intent {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw UpdateException(UpdateError.INSTALLER_UNAVAILABLE)
        }
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).targetSystemHandler()
    }

    fun installIntent(file: File): Intent {
        // Canonical paths resolve ".." and symlinks, so the file must sit directly in
        // cache/updates; a subdirectory or outside path fails the check.
        val directory = File(context.cacheDir, "updates").canonicalFile
        if (!file.isFile || file.canonicalFile.parentFile != directory || file.extension != "apk") {
            throw UpdateException(UpdateError.INVALID_APK)
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updateprovider", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The ClipData carries the same URI so that the read grant flag also covers it.
            clipData = ClipData.newRawUri("Clair Scan update", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.targetSystemHandler()
    }

    // Pins the intent to an enabled, exported activity of a system app, preferring the default one.
    private fun Intent.targetSystemHandler(): Intent {
        val packageManager = context.packageManager
        // MATCH_SYSTEM_ONLY limits the query to system apps. The filter then re-checks the system
        // flags, exported state and enabled state of each activity and its app.
        val handlers = packageManager.queryIntentActivities(
            this,
            PackageManager.MATCH_SYSTEM_ONLY or PackageManager.MATCH_DEFAULT_ONLY
        )
            .filter { handler -> handler.activityInfo?.let { activity ->
                activity.exported &&
                    activity.enabled &&
                    activity.applicationInfo.enabled &&
                    (activity.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
            } == true }
        // If the resolved activity matches none of the filtered handlers, the sorted fallback
        // below is used instead.
        val defaultHandler = packageManager.resolveActivity(this, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        val selected = handlers.firstOrNull { handler ->
            handler.activityInfo.packageName == defaultHandler?.packageName &&
                handler.activityInfo.name == defaultHandler?.name
        } ?: handlers.sortedBy { "${it.activityInfo.packageName}/${it.activityInfo.name}" }.firstOrNull()
            ?: throw UpdateException(UpdateError.INSTALLER_UNAVAILABLE)
        // Sets the component on the receiver itself, so the caller's intent is changed and
        // returned.
        component = ComponentName(selected.activityInfo.packageName, selected.activityInfo.name)
        return this
    }
}
