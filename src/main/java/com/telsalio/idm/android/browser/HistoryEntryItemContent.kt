package com.telsalio.idm.android.browser

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telsalio.idm.android.storage.HistoryDao
import com.telsalio.idm.android.storage.HistoryEntry
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-row body of the history list. Shows the entry's title (or its URL when
 * the title is blank), the URL and the visit time; clicking opens the entry
 * and dismisses the screen, deleting removes the entry from [dao].
 */
internal class HistoryEntryItemContent(
    private val items: List<HistoryEntry>,
    private val onOpen: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val dao: HistoryDao,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // A blank title, including whitespace only, falls back to the URL.
        val title = entry.title.ifBlank { entry.url }
        // A new formatter per composition, using the default locale and zone at short date and
        // time style.
        val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(entry.visitedAt))
        // Keyed on entry and both callbacks, so the lambda is rebuilt only when one of them
        // changes.
        val openRow = remember(onOpen, entry, onDismiss) {
            {
                onOpen(entry.url)
                onDismiss()
            }
        }
        // Deletion runs on coroutineScope, so it outlives this composition; the row vanishes only
        // once the list is refreshed.
        val deleteRow: () -> Unit = remember(coroutineScope, dao, entry) {
            { coroutineScope.launch { dao.deleteById(entry.id) } }
        }
        EntryRow(
            title,
            entry.url,
            time,
            openRow,
            deleteRow,
        )
    }
}
