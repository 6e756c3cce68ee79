/*
 * Renders the bookmark at a given list index as an entry row, titled by its title or by its URL
 * when the title is blank. Tapping opens the URL and then dismisses. Deleting launches a coroutine
 * on the given scope that removes the entry by id through the DAO.
 */
package com.telsalio.idm.android.browser

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telsalio.idm.android.storage.BookmarkDao
import com.telsalio.idm.android.storage.BookmarkEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BookmarkItemContent(
    private val items: List<BookmarkEntry>,
    private val onOpen: Function1<String, Unit>,
    private val onDismiss: Function0<Unit>,
    private val scope: CoroutineScope,
    private val dao: BookmarkDao,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the items list throws instead of rendering a row.
        val b = items[index]
        EntryRow(title = b.title.ifBlank { b.url }, url = b.url, meta = "", onOpen = {
            onOpen(b.url)
            onDismiss()
        }, onDelete = {
            scope.launch {
                dao.deleteById(b.id)
            }
        })
    }
}
