/*
 * Shows a bottom sheet for one download. actionsFor picks the actions from the item's state, and
 * label gives each its text. A tap sends a command to DownloadService by item id, hands the file
 * to other apps through intents, copies text, or opens a rename or details dialog. The caller's
 * sheetItem controls the sheet and is set to null on dismiss. The local renaming and details
 * states keep the sheet open while their dialog shows.
 */
package com.telsalio.idm.android.ui.screens

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.R
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.extractor.Extractor.humanBytes
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import com.telsalio.idm.android.util.FileOpener
import kotlinx.coroutines.launch

/**
 * The when blocks in label and in the click handler have no else branch, so a new entry will not
 * compile until both handle it.
 */
private enum class Action {
    Open, OpenFolder, Share, PlayWith,
    Pause, Resume, Cancel, Retry,
    Rename, CopyUrl, CopyPath, Remove, DeleteFile,
    Details
}

/** The actions that fit an item in its state, in the order the sheet lists them. */
private fun actionsFor(item: DownloadItem): List<Action> = when (item.state) {
    // Only Done items offer file actions. Those actions read destinationPath and do nothing when
    // it is null.
    DownloadState.Done -> listOf(
        Action.Open, Action.OpenFolder, Action.Share, Action.PlayWith, Action.Rename,
        Action.CopyUrl, Action.CopyPath, Action.Remove, Action.DeleteFile, Action.Details,
    )
    // Running and Queued items share one list; Remove is not offered until the download is paused
    // or has failed.
    DownloadState.Running, DownloadState.Queued -> listOf(Action.Pause, Action.Cancel, Action.CopyUrl, Action.Details)
    DownloadState.Paused -> listOf(Action.Resume, Action.Cancel, Action.CopyUrl, Action.Remove, Action.Details)
    // Failed items offer Retry but not Cancel. Because actionsFor has no else branch, a new
    // DownloadState value needs its own case here.
    DownloadState.Error -> listOf(Action.Retry, Action.CopyUrl, Action.Remove, Action.Details)
}

/**
 * Reads string resources, so it can only be called during composition. Five labels are localized
 * and the rest are fixed English text.
 */
@Composable
private fun Action.label(): String = when (this) {
    Action.Open -> stringResource(R.string.action_open)
    Action.Pause -> stringResource(R.string.action_pause)
    Action.Resume -> stringResource(R.string.action_resume)
    Action.Cancel -> stringResource(R.string.action_cancel)
    Action.DeleteFile -> stringResource(R.string.action_delete)
    Action.OpenFolder -> "Open folder"
    Action.Share -> "Share"
    Action.PlayWith -> "Play with…"
    Action.Retry -> "Retry"
    Action.Rename -> "Rename"
    Action.CopyUrl -> "Copy URL"
    Action.CopyPath -> "Copy path"
    Action.Remove -> "Remove from list"
    Action.Details -> "Details"
}

/**
 * If the clipboard service is unavailable, nothing is copied and no error is shown.
 */
private fun copy(ctx: Context, label: String, text: String) {
    ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * NEW_TASK lets the intent start from any Context. Any exception, such as no app handling the
 * intent, is logged and swallowed instead of crashing the sheet.
 */
private fun startSafely(ctx: Context, intent: Intent) {
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { LogRing.w("FameIdm.Downloads", "no app for ${intent.action}", it) }
}

/** The item sheet: the actions of [item], each through DownloadService or the file's apps. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DownloadItemSheet(item: DownloadItem, sheetItem: MutableState<DownloadItem?>) {
    val ctx = LocalContext.current
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // Holds the name being edited; null means the rename dialog is hidden.
    val renaming = remember { mutableStateOf<String?>(null) }
    val details = remember { mutableStateOf(false) }
    // A null path means there is no file, so every path-based action below does nothing.
    val path = item.destinationPath
    // Dismissing by swipe or an outside tap sets sheetItem to null, which is how the sheet is
    // closed.
    ModalBottomSheet(onDismissRequest = { sheetItem.value = null }, sheetState = sheetState) {
        Text(item.fileName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
        for (action in actionsFor(item)) {
            Text(
                action.label(),
                modifier = Modifier.fillMaxWidth().clickable {
                    when (action) {
                        Action.Open -> path?.let { FileOpener.open(ctx, it) }
                        Action.OpenFolder -> startSafely(ctx, Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
                        // The file goes out as a content URI from FileOpener with a read grant, so
                        // the receiving app can open it without its own storage access.
                        Action.Share -> path?.let {
                            val send = Intent(Intent.ACTION_SEND).setType(FileOpener.mimeOf(it))
                                .putExtra(Intent.EXTRA_STREAM, FileOpener.uriFor(ctx, it))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // The chooser is always shown with no title, even if only one app can
                            // handle the intent.
                            startSafely(ctx, Intent.createChooser(send, null))
                        }
                        Action.PlayWith -> path?.let {
                            val view = Intent(Intent.ACTION_VIEW).setDataAndType(FileOpener.uriFor(ctx, it), FileOpener.mimeOf(it))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startSafely(ctx, Intent.createChooser(view, null))
                        }
                        // Pause, Resume, Cancel and Retry only pass the item id; the service
                        // applies the command.
                        Action.Pause -> DownloadService.control(ctx, DownloadService.ACTION_PAUSE, item.id)
                        Action.Resume -> DownloadService.control(ctx, DownloadService.ACTION_RESUME, item.id)
                        Action.Cancel -> DownloadService.control(ctx, DownloadService.ACTION_CANCEL, item.id)
                        Action.Retry -> DownloadService.control(ctx, DownloadService.ACTION_RETRY, item.id)
                        // Seeds the dialog with the current name. The sheet stays open underneath
                        // it.
                        Action.Rename -> renaming.value = item.fileName
                        Action.CopyUrl -> copy(ctx, "URL", item.url)
                        Action.CopyPath -> path?.let { copy(ctx, "Path", it) }
                        // Remove passes false and DeleteFile passes true, matching the labels
                        // "Remove from list" and delete.
                        Action.Remove -> DownloadService.remove(ctx, item.id, false)
                        Action.DeleteFile -> DownloadService.remove(ctx, item.id, true)
                        Action.Details -> details.value = true
                    }
                    // Rename and Details keep the sheet open because their dialogs use this
                    // composable's state. Every other action closes it from the coroutine scope so
                    // the click handler returns at once.
                    if (action != Action.Rename && action != Action.Details) scope.launch { dismissSheet(sheetState, sheetItem) }
                }.padding(horizontal = 16.dp, vertical = 14.dp),
            )
        }
    }
    // Each keystroke writes back to renaming, so name holds the latest text. It is sent as typed,
    // even if empty or unchanged.
    renaming.value?.let { name ->
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text("Rename") },
            text = { OutlinedTextField(value = name, onValueChange = { renaming.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    DownloadService.renameItem(ctx, item.id, name)
                    renaming.value = null
                    scope.launch { dismissSheet(sheetState, sheetItem) }
                }) { Text("Rename") }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    // listOfNotNull drops the File and Error lines when they are null. A totalBytes of 0 or less
    // shows "Size: unknown", while 2048 goes through humanBytes.
    if (details.value) {
        AlertDialog(
            onDismissRequest = { details.value = false },
            title = { Text(item.fileName) },
            text = {
                Text(
                    listOfNotNull(
                        "State: ${stateLabel(item.state)}",
                        "URL: ${item.url}",
                        path?.let { "File: $it" },
                        "Size: " + if (item.totalBytes > 0) humanBytes(item.totalBytes) else "unknown",
                        item.errorMessage?.let { "Error: $it" },
                    ).joinToString("\n"),
                )
            },
            confirmButton = { TextButton(onClick = { details.value = false }) { Text("OK") } },
        )
    }
}
