package com.telsalio.idm.android.ui.screens

// Content type of the log list's items: null for every item.
internal object NullLogsContentType : (Any?) -> Any? {
    /**
     * A null content type puts every line in one type, so any line's composition can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}
