/*
 * Preview state whose defaults mean loading is under way and no bitmap exists yet.
 */
package com.bravinia.clairscan.ui

import android.graphics.Bitmap

internal data class PreviewLoad(
    val bitmap: Bitmap? = null,
    val loading: Boolean = true,
)
