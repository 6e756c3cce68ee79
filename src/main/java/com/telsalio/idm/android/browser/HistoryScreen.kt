/*
 * Shows the browsing history as a full-screen list with one header per calendar day and that day's
 * visits below it, read live from the history table. HistoryScreen collects the DAO's
 * recent-entries flow, buckets it by formatted date and lays out a HistoryBucketHeader and then
 * the group's rows for each bucket. The top bar's delete button only raises the confirmClear flag.
 * The AlertDialog at the end reads that flag, and it is the one place the clear runs.
 * HistoryEntryOpenAction passes a row's URL to onOpen and then closes the screen.
 */
package com.telsalio.idm.android.browser

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.telsalio.idm.android.storage.AppDatabase
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telsalio.idm.android.storage.HistoryDao
import com.telsalio.idm.android.storage.HistoryEntry
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.material.icons.automirrored.filled.ArrowBack

/** The day a visit falls in, as the list's section label. */
private fun dayOf(ts: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ts))

/** The visited pages grouped by day, newest first: open (and close), delete a row, clear all after a confirmation. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(onOpen: (String) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Wrapped in remember, so the DAO is looked up once each time the screen enters composition
    // rather than on every recomposition.
    val dao = remember { AppDatabase.get(ctx).history() }
    val scope = rememberCoroutineScope()
    // The list starts empty and is redrawn on each emission of the flow, so rows appear once the
    // first query result arrives and change as history is written.
    val entries by dao.observeRecent().collectAsState(initial = emptyList())
    // Shared by HistoryClearButton, which sets it, and by the dialog below, which clears it on
    // every way out.
    val confirmClear = remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("History") },
                    navigationIcon = { HistoryDismissButton(onDismiss).invoke() },
                    actions = { HistoryClearButton(confirmClear).invoke(this) },
                )
            },
        ) { padding ->
            LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                // groupBy keeps the order in which days first appear and the row order within each
                // day, so sections follow the DAO's order: visits on day A, day A, day B give two
                // sections, A with two rows, then B.
                for ((day, group) in entries.groupBy { dayOf(it.visitedAt) }) {
                    // The "day:" prefix makes header keys strings, apart from the row keys taken
                    // from each entry's id, and each formatted day is a single groupBy key, so no
                    // two headers share a key.
                    item(key = "day:$day") { HistoryBucketHeader(day).invoke(this) }
                    val row = HistoryEntryItemContent(group, onOpen, onDismiss, scope, dao)
                    items(group.size, key = ItemKeyLookup({ e: HistoryEntry -> e.id }, group), contentType = ItemContentTypeLookup(NullContentType, group)) { i -> row(this, i) }
                }
            }
        }
    }
    // The confirm button hides the dialog first and then launches clearHistory in the
    // composition's scope, so the deletion is cancelled if the screen leaves composition before it
    // finishes.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("Clear all history?") },
            confirmButton = { TextButton(onClick = { confirmClear.value = false; scope.launch { clearHistory(dao) } }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("Cancel") } },
        )
    }
}

private class HistoryBucketHeader(private val bucket: String) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val style = MaterialTheme.typography.labelMedium
        val weight = FontWeight.SemiBold
        val color = MaterialTheme.colorScheme.onSurfaceVariant
        Text(text = bucket, color = color, fontWeight = weight, style = style, modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, bottom = 6.dp))
    }
}

private class HistoryClearButton(private val confirmClear: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        IconButton(onClick = { confirmClear.value = true }) {
            Icon(Icons.Filled.Delete, contentDescription = null)
        }
    }
}

private class HistoryDismissButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onDismiss) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}

private class HistoryEntryOpenAction(
    private val onOpen: Function1<String, Unit>,
    private val entry: HistoryEntry,
    private val onDismiss: Function0<Unit>,
) : Function0<Unit> {
    /**
     * Opens first and then dismisses, so the URL reaches the caller before the history screen is
     * removed.
     */
    override fun invoke() {
        onOpen(entry.url)
        onDismiss()
    }
}
