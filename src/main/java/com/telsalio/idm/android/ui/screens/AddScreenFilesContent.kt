package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private fun AddScreenFilesContent(
    files: List<com.telsalio.idm.android.extractor.PageScanner.ScannedFile>,
    context: android.content.Context,
    scanned: androidx.compose.runtime.MutableState<List<com.telsalio.idm.android.extractor.PageScanner.ScannedFile>?>,
    url: androidx.compose.runtime.MutableState<String>,
    onSubmitted: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    val onPicked = androidx.compose.runtime.remember(context, onSubmitted) {
        { picked: List<com.telsalio.idm.android.extractor.PageScanner.ScannedFile> ->
            picked.forEach { f ->
                com.telsalio.idm.android.download.DownloadService.enqueue(
                    context, f.url, f.name,
                )
            }
            // Resetting to null closes the file picker; an empty pick still clears state and
            // submits.
            scanned.value = null
            url.value = ""
            onSubmitted()
        }
    }
    PageFilesPicker(files = files, onPicked = onPicked)
}
