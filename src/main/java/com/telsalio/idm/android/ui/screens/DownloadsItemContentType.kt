/*
 * Turns a per-item content-type function into one indexed by position, reading items at that
 * index.
 */
package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.storage.DownloadItem

class DownloadsItemContentType(
    private val contentType: (DownloadItem) -> Any?,
    private val items: List<DownloadItem>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
