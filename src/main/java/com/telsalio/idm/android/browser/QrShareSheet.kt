/*
 * Shows a modal bottom sheet with a QR code for the URL, the URL as text beneath it, and two
 * buttons. The bitmap comes from PageActions.qrBitmap, while sharing and closing are passed back
 * to the caller through onShare and onDismiss.
 */
package com.telsalio.idm.android.browser

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

/**
 * Compose surface for "share by QR" sheet. Generates the QR inside a
 * remember keyed on the URL, so the bitmap is only rebuilt when the URL
 * changes, and offers Share and Close buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrShareSheet(
    url: String,
    onShare: () -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, without stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // At a screen density of 2.75, the 260dp image is 715 pixels, so a 720-pixel bitmap is shown
    // close to its own size.
    val bitmap: Bitmap = remember(url) { PageActions.qrBitmap(url, size = 720) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Scan to open on another device", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(14.dp))
            // The 280dp box around the 260dp image leaves a 10dp margin on each side.
            Box(
                modifier = Modifier
                    .size(280.dp),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null, so screen readers skip the image.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(260.dp)
                )
            }
            Spacer(Modifier.height(10.dp))
            // maxLines = 2 cuts long URLs short on screen, but the QR code still encodes the whole
            // URL.
            Text(
                url,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2
            )
            Spacer(Modifier.height(14.dp))
            Button(onClick = onShare) { Text("Share link…") }
            // Close calls the same onDismiss that runs when the sheet is swiped away, so the
            // caller handles both in one place.
            TextButton(onClick = onDismiss) { Text("Close") }
        }
    }
}
