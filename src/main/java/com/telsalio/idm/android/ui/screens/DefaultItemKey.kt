package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.storage.DownloadItem

/**
 * Returning null for every item gives no stable key, so rows are keyed by position.
 */
object DefaultItemKey : Function1<DownloadItem, Nothing?> {
    override operator fun invoke(it: DownloadItem): Nothing? = null
}
