// Stand-in for ML Kit's GmsDocumentScanner (com.google.mlkit.vision.documentscanner, a screen of
// Play services): its start intent opens the system image picker, as the scanner's gallery import.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    /** Fails when gallery import is off (this scanner has no camera) or no app picks images. */
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val picker = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.pageLimit != 1)
        if (!options.galleryImportAllowed || picker.resolveActivity(activity.packageManager) == null) {
            return Tasks.forException(ActivityNotFoundException("No image picker for the scanner"))
        }
        return Tasks.forResult(
            PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE).intentSender,
        )
    }
}
