/*
 * Turns an index into the key of the item at that position.
 */
package com.telsalio.idm.android.browser

class BookmarkItemKey<T>(private val key: Function1<T, Any>, private val items: List<T>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
