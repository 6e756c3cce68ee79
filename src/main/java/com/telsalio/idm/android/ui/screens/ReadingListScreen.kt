package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.openMenuIcon
import com.telsalio.idm.android.storage.AppDatabase
import kotlinx.coroutines.launch

/** The reading list, unread first: open an entry in the browser, mark it read or unread, delete it. */
@Composable
fun ReadingListScreen(onOpen: (String) -> Unit, onOpenMenu: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val dao = remember { AppDatabase.get(ctx).readingList() }
    val scope = rememberCoroutineScope()
    val all by dao.observeAll().collectAsState(initial = emptyList())
    // observeAll is newest first; a stable sort keeps that order within each part.
    val entries = remember(all) { all.sortedBy { it.readAt != null } }
    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("Reading list") }, navigationIcon = { IconButton(onClick = onOpenMenu) { openMenuIcon() } }) },
    ) { padding ->
        if (entries.isEmpty()) Text("Nothing saved to read", Modifier.padding(padding).padding(24.dp))
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            items(entries, key = { it.id }) { e ->
                val read = e.readAt != null
                Row(Modifier.fillMaxWidth().clickable { onOpen(e.url) }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(e.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text((if (read) "Read · " else "Unread · ") + e.url, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    TextButton(onClick = { scope.launch { if (read) dao.markUnread(e.id) else dao.markRead(e.id) } }) {
                        Text(if (read) "Mark unread" else "Mark read")
                    }
                    IconButton(onClick = { scope.launch { dao.deleteById(e.id) } }) { Icon(Icons.Filled.Delete, "Delete") }
                }
            }
        }
    }
}
