package com.telsalio.idm.android.browser

/**
 * Default `contentType` for a lazy `items` call: every item gets a null
 * content type. Captures nothing, so one shared instance serves every row.
 */
internal object NullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
