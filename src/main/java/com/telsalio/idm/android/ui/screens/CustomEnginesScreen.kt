/*
 * Shows the user's custom search engines and lets them add or delete one. The list comes from the
 * database's customEngines table as a flow, so every insert or delete comes back as a fresh
 * emission and redraws the list. The three input fields hold only local, remembered text. Writes
 * run on the composition's coroutine scope, so the click handlers return at once and never block
 * the UI thread.
 */
package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.openMenuIcon
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.CustomEngineEntry
import kotlinx.coroutines.launch

/**
 * The custom search engines: name, keyword and URL template, to which the address bar appends the
 * encoded query after "keyword "; add one, delete one.
 */
@Composable
fun CustomEnginesScreen(onOpenMenu: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // remember keeps a single DAO for as long as this screen stays in the composition, instead of
    // looking it up again on every recomposition.
    val dao = remember { AppDatabase.get(ctx).customEngines() }
    val scope = rememberCoroutineScope()
    // The list starts empty until the first query result arrives. Upsert and delete never change
    // this list directly; it changes only when the flow emits again.
    val engines by dao.observeAll().collectAsState(initial = emptyList())
    val name = remember { mutableStateOf("") }
    val keyword = remember { mutableStateOf("") }
    val template = remember { mutableStateOf("") }
    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("Search engines") }, navigationIcon = { IconButton(onClick = onOpenMenu) { openMenuIcon() } }) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Each label is paired with its own state holder, so each field reads and writes only
            // its own value. The third field is the one stored as urlTemplate.
            for ((label, field) in listOf("Name" to name, "Keyword" to keyword, "URL template (query appended)" to template)) {
                OutlinedTextField(
                    value = field.value, onValueChange = { field.value = it }, label = { Text(label) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                )
            }
            // The entry is built from the trimmed text before the fields are cleared, so the
            // launched upsert still gets the typed values even though clearing runs straight away.
            // The button stays disabled until all three fields hold a non-space character, so no
            // stored value is ever empty after trimming.
            Button(
                onClick = {
                    val entry = CustomEngineEntry(name = name.value.trim(), keyword = keyword.value.trim(), urlTemplate = template.value.trim())
                    scope.launch { dao.upsert(entry) }
                    name.value = ""; keyword.value = ""; template.value = ""
                },
                enabled = name.value.isNotBlank() && keyword.value.isNotBlank() && template.value.isNotBlank(),
                modifier = Modifier.padding(16.dp),
            ) { Text("Add engine") }
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by the database id, so a row keeps its identity when the flow
                // emits a list with entries added or removed around it.
                items(engines, key = { it.id }) { e ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${e.name} (${e.keyword})")
                            Text(e.urlTemplate, style = MaterialTheme.typography.bodySmall)
                        }
                        // Deletion goes by id only, and the row disappears once the table change
                        // comes back through observeAll.
                        IconButton(onClick = { scope.launch { dao.deleteById(e.id) } }) { Icon(Icons.Filled.Delete, "Delete") }
                    }
                }
            }
        }
    }
}
