/*
 * Maps a grid index to its item's content type via the lambda.
 */
package com.bravinia.clairscan.ui

internal class DocumentLibraryContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
