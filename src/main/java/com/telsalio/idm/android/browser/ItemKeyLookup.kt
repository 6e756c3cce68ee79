package com.telsalio.idm.android.browser

/**
 * Adapts a typed `(T) -> Any` item-key factory to the `(Int) -> Any` index
 * lookup a lazy `items` call needs, by applying [key] to the item at the
 * given index.
 */
internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
