/*
 * Decodes an image file downsampled by a power of two so neither side exceeds maxPixels, e.g.
 * 4000x3000 with maxPixels 1024 gives sample 4 (1000x750); any exception yields null.
 */
package com.bravinia.clairscan.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeScaledBitmap(path: String, maxPixels: Int): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // Halve the sample size until both dimensions fit within maxPixels.
    var sample = 1
    while (bounds.outWidth / sample > maxPixels || bounds.outHeight / sample > maxPixels) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    BitmapFactory.decodeFile(path, options)
}.getOrNull()
