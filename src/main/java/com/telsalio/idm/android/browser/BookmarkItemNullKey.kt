/*
 * Item key function that yields null for every item, whatever it is.
 */
package com.telsalio.idm.android.browser

object BookmarkItemNullKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
