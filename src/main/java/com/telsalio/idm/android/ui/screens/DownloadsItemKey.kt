/*
 * Turns a per-item key function into one indexed by position, reading items at that index.
 */
package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.storage.DownloadItem

class DownloadsItemKey(
    private val key: (DownloadItem) -> Any?,
    private val items: List<DownloadItem>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = key(items[i])
}
