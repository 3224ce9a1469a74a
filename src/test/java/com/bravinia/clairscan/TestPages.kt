/*
 * Helpers shared by the Robolectric tests. They write test pages as JPEG files and answer an
 * activity's pending for-result start with a chosen result. They also build the multi-uri clip a
 * content picker returns, and reset library statics that would otherwise keep an earlier test's
 * Application in the same process.
 */
package com.bravinia.clairscan

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Writes a white JPEG page with [lines] drawn in large black letters, as a camera would. */
fun pageImage(file: File, vararg lines: String, width: Int = 1200, rotation: Int? = null): Uri {
    // Height grows by 120 pixels per line plus 160 of margin, so two lines give a 1200 by 400
    // bitmap with baselines at 150 and 270.
    val bitmap = Bitmap.createBitmap(width, 160 + 120 * lines.size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 72f }
    lines.forEachIndexed { index, line -> canvas.drawText(line, 60f, 150f + 120f * index, paint) }
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    // The tag is written into the saved file after compression, so the pixels stay unrotated and
    // only the EXIF value says how to turn them; null writes no tag.
    rotation?.let { ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it"); saveAttributes() } }
    return Uri.fromFile(file)
}

/** Answers the activity's newest started-for-result intent as the system screen would. */
fun Activity.answer(resultCode: Int = Activity.RESULT_OK, data: Intent? = null): Intent {
    // Getting the intent takes it from the shadow's record, so each call answers a different
    // start; with none recorded, started is null and the next line throws.
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(started.intent, resultCode, data)
    return started.intent
}

/** The picker's answer: the picked uris in the clip, as GetMultipleContents reads them. */
fun picked(vararg uris: Uri) = Intent().apply {
    // Needs at least one uri, because first() throws on an empty call; the first uri creates the
    // clip and the rest are added in order.
    clipData = ClipData.newRawUri(null, uris.first()).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
}

/** Library caches keep a test's Application (and its folders) in statics, as a process has only one. */
fun forgetEarlierTests() {
    // Clearing the factory singleton makes the next AndroidViewModelFactory be built for the
    // current Application; clearing FileProvider's cache drops path strategies that point into an
    // earlier test's folders.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
