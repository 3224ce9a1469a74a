/*
 * Key function that gives no key for any item, returning null.
 */
package com.bravinia.clairscan.ui

internal object DocumentLibraryDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
