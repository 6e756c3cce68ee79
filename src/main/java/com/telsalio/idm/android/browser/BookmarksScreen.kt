/*
 * Shows the saved bookmarks as a list that follows the database. The bookmark DAO's observeAll
 * stream is collected as Compose state, so each new result redraws the rows. BookmarkItemContent
 * receives the current items, both callbacks, the coroutine scope and the DAO, and is invoked once
 * per lazy item. The top bar's back arrow only calls onDismiss.
 */
package com.telsalio.idm.android.browser

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.BookmarkEntry
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The bookmarks: open one (and close), delete one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksScreen(onOpen: (String) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered without a key, so the DAO is fetched once each time this screen enters
    // composition.
    val dao = remember { AppDatabase.get(ctx).bookmarks() }
    val scope = rememberCoroutineScope()
    // Starts empty, so no rows appear until the first query result arrives.
    val items by dao.observeAll().collectAsState(initial = emptyList())
    Surface(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = { TopAppBar(title = { Text("Bookmarks") }, navigationIcon = { BookmarksScreenDismissButton(onDismiss).invoke() }) },
        ) { padding ->
            LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                val row = BookmarkItemContent(items, onOpen, onDismiss, scope, dao)
                // Bookmark ids are the item keys and so must be unique; they let rows keep their
                // identity when entries above them are deleted.
                items(items.size, key = { items[it].id }, contentType = BookmarkItemContentType({ _: BookmarkEntry -> "bookmark" }, items)) { i ->
                    row(this, i)
                }
            }
        }
    }
}

/**
 * Wraps onDismiss in a composable invoke(); the top bar builds one and calls it at once.
 */
private class BookmarksScreenDismissButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onDismiss) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
