/*
 * Draws the downloads screen's top-bar actions: a search toggle, a type-filter menu, a sort menu
 * and an overflow menu. Every open flag and chosen value lives in MutableState passed in by the
 * caller, so the screen that owns those states sees each change when it next recomposes. Each menu
 * opens when its icon button sets its flag to true. It closes on dismissal or when an item is
 * picked, and picking also writes the choice. The overflow menu first draws
 * DownloadsMoreMenuContent with the same context, log callback and flags, then adds one diagnostic
 * item.
 */
package com.telsalio.idm.android.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own, only references to caller-owned state, so building a new instance on
 * each recomposition loses nothing.
 */
internal class DownloadsTopBarActions(
    private val searchOpen: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val filterMenuOpen: MutableState<Boolean>,
    private val typeFilter: MutableState<TypeFilter>,
    private val sortMenuOpen: MutableState<Boolean>,
    private val sortBy: MutableState<SortBy>,
    private val moreMenuOpen: MutableState<Boolean>,
    private val ctx: Context,
    private val onOpenLogs: () -> Unit,
    private val clearAllConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // with(scope) only makes the caller's RowScope the receiver; the buttons below land in
        // that row in the order written.
        with(scope) {
                    // Search
                    IconButton(onClick = {
                        searchOpen.value = !searchOpen.value
                        if (!searchOpen.value) search.value = ""
                    }) {
                        // Closing search also blanks the text in the onClick above, so a hidden
                        // field never leaves a search active; the icon shows Close while the field
                        // is open.
                        Icon(if (searchOpen.value) Icons.Filled.Close else Icons.Filled.Search, contentDescription = "搜索")
                    }
                    // Box anchors the DropdownMenu to the filter button, so the menu opens beside
                    // it.
                    Box {
                        IconButton(onClick = { filterMenuOpen.value = true }) {
                            Icon(Icons.Filled.FilterList, contentDescription = "类型")
                        }
                        DropdownMenu(expanded = filterMenuOpen.value,
                            onDismissRequest = { filterMenuOpen.value = false },
                            modifier = Modifier.widthIn(min = 200.dp)) {
                            // Lists TypeFilter entries in declaration order; the current one gets
                            // a check mark and bold, and the rest are padded with spaces so the
                            // labels line up.
                            for (t in TypeFilter.values()) {
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            if (t == typeFilter.value) "✓ ${t.label}" else "   ${t.label}",
                                            fontWeight = if (t == typeFilter.value) FontWeight.Bold else FontWeight.Normal
                                        )
                                    },
                                    onClick = { typeFilter.value = t; filterMenuOpen.value = false }
                                )
                            }
                        }
                    }
                    Box {
                        IconButton(onClick = { sortMenuOpen.value = true }) {
                            Icon(Icons.Filled.Sort, contentDescription = "排序")
                        }
                        DropdownMenu(expanded = sortMenuOpen.value,
                            onDismissRequest = { sortMenuOpen.value = false },
                            modifier = Modifier.widthIn(min = 200.dp)) {
                            // Same pattern as the type menu but without bold: picking a different
                            // SortBy writes it to sortBy and closes the menu, and on recomposition
                            // the check mark moves to that entry.
                            for (s in SortBy.values()) {
                                DropdownMenuItem(
                                    text = { Text(if (s == sortBy.value) "✓ ${s.label}" else "   ${s.label}") },
                                    onClick = { sortBy.value = s; sortMenuOpen.value = false }
                                )
                            }
                        }
                    }
                    // More menu (logs, etc.)
                    Box {
                        IconButton(onClick = { moreMenuOpen.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                        }
                        // moreMenuOpen and clearAllConfirm are also handed to
                        // DownloadsMoreMenuContent, so items drawn there work on the same flags as
                        // this menu.
                        DropdownMenu(expanded = moreMenuOpen.value,
                            onDismissRequest = { moreMenuOpen.value = false },
                            modifier = Modifier.widthIn(min = 220.dp)) {
                            // The fuller form of this menu (bulk controls, clearing, logs), then the
                            // browser-picker diagnostic.
                            with(DownloadsMoreMenuContent(ctx, onOpenLogs, moreMenuOpen, clearAllConfirm)) { invoke() }
                            // Closes the menu, then calls logBrowserPickerDiagnostics with the
                            // Android context.
                            DropdownMenuItem(
                                text = { Text("浏览器标记弹窗排查") },
                                leadingIcon = { Icon(Icons.Filled.Language, null) },
                                onClick = { moreMenuOpen.value = false; logBrowserPickerDiagnostics(ctx) }
                            )
                        }
                    }
        }
    }
}
