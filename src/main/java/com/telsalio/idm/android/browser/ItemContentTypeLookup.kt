package com.telsalio.idm.android.browser

/**
 * Adapts a typed `(T) -> Any?` content-type factory to the `(Int) -> Any?`
 * index lookup a lazy `items` call needs. Mirrors [ItemKeyLookup].
 */
internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
