/*
 * Builds the entries of the downloads screen's overflow menu and turns each tap into one of three
 * things: a call on DownloadService with the stored Context, a write to caller-owned MutableState,
 * or the onOpenLogs callback. The invoke extension on ColumnScope is meant to be called inside the
 * menu's content lambda, so the items lay out in a column. moreMenuOpen and clearAllConfirm are
 * shared with the caller, which owns and reads them.
 */
package com.telsalio.idm.android.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telsalio.idm.android.download.DownloadService

/**
 * Content of the downloads screen's "more" `DropdownMenu`. Every item closes the
 * menu before running its action.
 */
internal class DownloadsMoreMenuContent(
    private val ctx: Context,
    private val onOpenLogs: () -> Unit,
    private val moreMenuOpen: MutableState<Boolean>,
    private val clearAllConfirm: MutableState<Boolean>,
) {
    /**
     * Menu items in three groups separated by dividers: bulk pause/resume,
     * clearing, and logs.
     *
     * Receiver is `ColumnScope` (the `DropdownMenu`'s `content` slot).
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // --- Active / lifecycle group ---
        DropdownMenuItem(
            text = { Text("Pause all") },
            onClick = {
                moreMenuOpen.value = false
                DownloadService.pauseAllControl(ctx)
            },
            leadingIcon = {
                Icon(Icons.Default.Pause, contentDescription = null)
            },
        )
        // Mirrors the pause item. No download ids are passed, so the set of downloads affected is
        // decided inside DownloadService.resumeAllControl, not here.
        DropdownMenuItem(
            text = { Text("Resume all") },
            onClick = {
                moreMenuOpen.value = false
                DownloadService.resumeAllControl(ctx)
            },
            leadingIcon = {
                Icon(Icons.Default.PlayArrow, contentDescription = null)
            },
        )

        // The divider only separates groups visually. A new item keeps its grouping only if it is
        // placed between the matching dividers.
        HorizontalDivider()

        // --- Management group ---
        DropdownMenuItem(
            text = { Text("Clear completed") },
            onClick = {
                moreMenuOpen.value = false
                DownloadService.clearCompleted(ctx)
            },
            leadingIcon = {
                Icon(Icons.Default.Clear, contentDescription = null)
            },
        )
        // There is no confirmation step: the service call runs directly on tap, just as it does
        // for clearing completed downloads.
        DropdownMenuItem(
            text = { Text("Clear failed") },
            onClick = {
                moreMenuOpen.value = false
                DownloadService.clearFailed(ctx)
            },
            leadingIcon = {
                Icon(Icons.Default.DeleteSweep, contentDescription = null)
            },
        )
        // Unlike the items above, this one calls no service method. It only closes the menu and
        // writes false to clearAllConfirm, leaving any action to the code that observes that
        // state.
        DropdownMenuItem(
            text = { Text("Clear all") },
            onClick = {
                moreMenuOpen.value = false
                clearAllConfirm.value = false
            },
            leadingIcon = {
                Icon(Icons.Default.Clear, contentDescription = null)
            },
        )
        // Differs from the previous item only in the value written, true here. The two clear-all
        // entries are told apart solely by this boolean.
        DropdownMenuItem(
            text = { Text("Clear all (Delete files)") },
            onClick = {
                moreMenuOpen.value = false
                clearAllConfirm.value = true
            },
            leadingIcon = {
                Icon(Icons.Default.DeleteForever, contentDescription = null)
            },
        )

        // Keeps the logs entry in its own group, apart from the download actions.
        HorizontalDivider()

        // --- Logs ---
        DropdownMenuItem(
            text = { Text("Application logs") },
            onClick = {
                moreMenuOpen.value = false
                onOpenLogs()
            },
            leadingIcon = {
                Icon(Icons.Default.History, contentDescription = null)
            },
        )
    }
}
