package com.telsalio.idm.android.ui.screens

// Default per-item lambda of the log list; yields null for every item.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(p1: Any?): Any? = null
}
