package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.storage.DownloadItem

/**
 * Returning null for every item puts every row in one content type.
 */
object NullDownloadsContentType : Function1<DownloadItem, Nothing?> {
    override operator fun invoke(it: DownloadItem): Nothing? = null
}
