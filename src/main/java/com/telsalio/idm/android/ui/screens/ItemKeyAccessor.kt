/*
 * Turns a list index into the key computed from that index's item.
 */
package com.telsalio.idm.android.ui.screens

internal class ItemKeyAccessor(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
