package com.telsalio.idm.android.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telsalio.idm.android.logs.LogRing

/**
 * The key is matched against log lines; All's empty key filters nothing.
 */
private enum class Level(val label: String, val key: String) {
    All("All", ""), I("Info", " I/"), W("Warn", " W/"), E("Error", " E/")
}

/** One LogRing line, in a monospace face, coloured by its level. */
@Composable
fun LogLine(line: String) {
    val color = when {
        line.contains(Level.E.key) -> MaterialTheme.colorScheme.error
        line.contains(Level.W.key) -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.onSurface
    }
    Text(line, color = color, fontFamily = FontFamily.Monospace, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
}

fun copyAllToClipboard(ctx: Context, text: String) {
    ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Fame IDM logs", text))
}

fun shareLogs(ctx: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Fame IDM logs")
        putExtra(Intent.EXTRA_TEXT, text)
    }
    ctx.startActivity(Intent.createChooser(send, "Share logs").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** LogRing's lines, narrowed by level and by a search, with copy, share, clear and back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val lines by LogRing.lines.collectAsState()
    val level = remember { mutableStateOf(Level.All) }
    val searchOpen = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val filtered = remember {
        derivedStateOf {
            lines.filter { it.contains(level.value.key) && it.contains(search.value.trim(), ignoreCase = true) }
        }
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Logs") },
                navigationIcon = { LogsScreenBackButtonContent(onBack).invoke() },
                actions = { LogsTopBarActions(ctx, filtered, searchOpen, search).invoke(this) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (searchOpen.value) {
                OutlinedTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    singleLine = true,
                    placeholder = { Text("Search logs") },
                    trailingIcon = { SearchClearButtonContent(search).invoke() },
                )
            }
            Row(Modifier.padding(horizontal = 8.dp)) {
                for (l in Level.entries) {
                    FilterChip(selected = level.value == l, onClick = { level.value = l }, label = { Text(l.label) }, modifier = Modifier.padding(4.dp))
                }
            }
            val items = filtered.value
            LazyColumn(Modifier.fillMaxSize()) {
                val row = LazyLogItemContent(items)
                items(items.size, contentType = ItemContentTypeAccessor(NullLogsContentType, items)) { i -> row(this, i) }
            }
        }
    }
}
