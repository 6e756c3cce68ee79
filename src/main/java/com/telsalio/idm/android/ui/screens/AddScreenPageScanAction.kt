package com.telsalio.idm.android.ui.screens

import kotlinx.coroutines.CoroutineScope

private class AddScreenPageScanAction(
    private val context: android.content.Context,
    private val url: androidx.compose.runtime.MutableState<String>,
    private val scanned: androidx.compose.runtime.MutableState<List<com.telsalio.idm.android.extractor.PageScanner.ScannedFile>?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val probing: androidx.compose.runtime.MutableState<Boolean>,
    private val onSubmitted: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val files = com.telsalio.idm.android.extractor.PageScanner.scan(url.value)
            // A non-empty result goes to the picker; nothing is enqueued until the user chooses.
            if (files.isNotEmpty()) {
                scanned.value = files
            } else {
                // No file links — fall back to enqueuing the page URL as-is.
                com.telsalio.idm.android.download.DownloadService.enqueue(context, url.value)
                // Clearing the URL before onSubmitted leaves the field empty for the next entry.
                url.value = ""
                onSubmitted()
            }
        } catch (t: Throwable) {
            com.telsalio.idm.android.logs.LogRing.e("FameIdm.Add", "page scan failed", t)
            error.value = t.message ?: t.javaClass.simpleName
        } finally {
            // Runs after either branch or an exception, so the spinner never stays on.
            probing.value = false
        }
    }
}
