package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private fun AddScreenButtonLabel(
    probing: androidx.compose.runtime.MutableState<Boolean>,
    url: androidx.compose.runtime.MutableState<String>,
): @Composable RowScope.() -> Unit = {
    if (probing.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        // Label order matters: a streaming-site URL shows the probe text even if it would also
        // look scannable.
        Text(
            if (isStreamingSite(url.value)) "Probe formats"
            else if (com.telsalio.idm.android.extractor.PageScanner.looksScannable(url.value)) "Scan page for files"
            else "Add to queue",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
