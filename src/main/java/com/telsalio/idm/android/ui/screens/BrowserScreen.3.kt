package com.telsalio.idm.android.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.telsalio.idm.android.browser.ReaderMode
import com.telsalio.idm.android.browser.TabModel
import com.telsalio.idm.android.browser.TabPool

// Bottom sheet that extracts the tab's readable content and renders it in a WebView.
@Composable
private fun ReaderSheet(
    model: TabModel,
    pool: TabPool,
    jsOn: Boolean,
    desktopUa: Boolean,
    onDismiss: () -> Unit
) {
    val ctx = LocalContext.current
    // Null means extraction has not finished yet and drives the "Extracting…" placeholder.
    var html by remember { mutableStateOf<String?>(null) }
    var title by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the tab id, so extraction reruns only when the sheet is shown for a different tab;
    // recomposition alone does not restart it.
    LaunchedEffect(model.id) {
        val wv = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
        ReaderMode.extract(
            ctx,
            wv,
            onResult = { t, h -> title = t; html = h },
            onError = { e -> error = e }
        )
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            when {
                // An error takes precedence over any extracted HTML, so a failed extraction never
                // falls through to the renderer.
                error != null -> Text(error!!, modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                html == null -> Text("Extracting…", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                else -> AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // Script is turned off in the reader WebView before rendering,
                            // whatever jsOn is set to for the source tab.
                            settings.javaScriptEnabled = false
                            // The factory runs once per AndroidView, so later changes to title or
                            // html after the first render are not pushed into this WebView.
                            ReaderMode.render(context, this, title, html!!, model.url)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(600.dp)
                )
            }
        }
    }
}
