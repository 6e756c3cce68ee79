/*
 * Builds the downloads list: each database row is shown with its live speed and phase from the
 * download engine, narrowed by a text search and a file-type filter and put in the chosen order.
 * All screen state (menus, search, filter, sort, selection, open sheet, pending "Clear all") lives
 * in remembered state in DownloadsScreen and is handed to the top-bar, search and row builders.
 * Those builders write back into it. Pause, resume, remove and clear-all go through
 * DownloadService calls rather than the DAO. A long press enters select mode, which swaps in a top
 * bar with bulk actions on the selected ids.
 */
package com.telsalio.idm.android.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.R
import com.telsalio.idm.android.openMenuIcon
import com.telsalio.idm.android.browser.DefaultBrowser
import com.telsalio.idm.android.download.DownloadEngine
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.extractor.Extractor.humanBytes
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState

/** Narrows the list to one kind of file, by the name's extension. */
enum class TypeFilter(val label: String, private val exts: Set<String>) {
    /**
     * The empty set is never consulted, because matches returns true for All before checking
     * extensions.
     */
    All("All", emptySet()),
    Video("Video", setOf("mp4", "mkv", "webm", "mov", "avi", "m4v", "3gp", "flv", "ts")),
    Audio("Audio", setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus")),
    Image("Images", setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")),
    Document("Documents", setOf("pdf", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "epub", "csv")),
    Archive("Archives", setOf("zip", "rar", "7z", "tar", "gz", "xz", "apk", "iso"));

    /**
     * The extension is the text after the last dot, lowercased. For example, "Clip.MP4" gives
     * "mp4" and counts as Video, while "backup.tar.gz" gives "gz" and counts as Archive. A name
     * with no dot gives "", which only All accepts.
     */
    fun matches(fileName: String): Boolean =
        this == All || fileName.substringAfterLast('.', "").lowercase() in exts
}

/** Writes to LogRing which apps handle an http link and whether this app holds the browser role. */
fun logBrowserPickerDiagnostics(ctx: Context) {
    // A plain http view intent is the query used to ask the package manager which apps can open
    // web links.
    val view = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"))
    val pm = ctx.packageManager
    // MATCH_ALL lists every activity that can handle the link, not only those in the default
    // category.
    val handlers = pm.queryIntentActivities(view, PackageManager.MATCH_ALL).map { it.activityInfo.packageName }
    // This is the single activity the system would pick for the link. It is logged as null when
    // nothing resolves.
    val chosen = pm.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    LogRing.i(
        "FameIdm.BrowserPicker",
        "http handlers=[${handlers.joinToString()}] default=$chosen browserRoleHeld=${DefaultBrowser.isDefault(ctx)}",
    )
}

/**
 * A stateless search box: the caller owns the text and gets every edit through onValueChange.
 */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        singleLine = true,
        placeholder = { Text("Search") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
    )
}

/**
 * The when is used as an expression over the enum, so it must cover every DownloadState, and
 * adding a state fails to compile until a label is given here.
 */
@Composable
internal fun stateLabel(state: DownloadState): String = stringResource(
    when (state) {
        DownloadState.Queued -> R.string.download_state_queued
        DownloadState.Running -> R.string.download_state_running
        DownloadState.Paused -> R.string.download_state_paused
        DownloadState.Done -> R.string.download_state_done
        DownloadState.Error -> R.string.download_state_error
    },
)

/** One download: name, progress, state, size, live speed and phase, and its menu button. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DenseRow(
    item: DownloadItem,
    speedBps: Long,
    phase: String?,
    selectMode: Boolean,
    selected: Boolean,
    onLongPress: () -> Unit,
    onClick: () -> Unit,
    onMenu: () -> Unit,
) {
    // A tap and a long press on the row go to separate callbacks. A selected row is tinted with
    // the secondary container colour.
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no onCheckedChange the checkbox only shows the state, so taps on it fall through to
        // the row's click handler.
        if (selectMode) Checkbox(checked = selected, onCheckedChange = null)
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            Text(item.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
            // A progress bar appears only for running or paused items whose total size is known.
            // The fraction is clamped, so 150 downloaded of 100 total draws a full bar, not an
            // overflowing one.
            val active = item.state == DownloadState.Running || item.state == DownloadState.Paused
            if (active && item.totalBytes > 0) {
                val fraction = (item.downloadedBytes.toFloat() / item.totalBytes).coerceIn(0f, 1f)
                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
            }
            // With a known total, an unfinished item shows "downloaded / total" and a finished
            // item shows only the total. With no known total, it shows the bytes so far, or
            // nothing at all if none have arrived.
            val size = when {
                item.totalBytes > 0 && item.state != DownloadState.Done ->
                    "${humanBytes(item.downloadedBytes)} / ${humanBytes(item.totalBytes)}"
                item.totalBytes > 0 -> humanBytes(item.totalBytes)
                item.downloadedBytes > 0 -> humanBytes(item.downloadedBytes)
                else -> null
            }
            // Speed is shown only while running and above zero, so a paused item never shows a
            // stale speed.
            val speed = if (speedBps > 0 && item.state == DownloadState.Running) "${humanBytes(speedBps)}/s" else null
            // The stored error text is shown only while the item is in the Error state.
            val error = item.errorMessage.takeIf { item.state == DownloadState.Error }
            // Parts that are absent drop out before joining. For example, a running item gives
            // "state · size · speed", while a queued item with nothing downloaded gives the state
            // label alone.
            Text(
                listOfNotNull(stateLabel(item.state), size, speed, phase, error).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
        IconButton(onClick = onMenu) { Icon(Icons.Filled.MoreVert, contentDescription = "Item menu") }
    }
}

/**
 * The downloads list: rows from the database with live speed and phase, search, type filter, sort,
 * select mode, the item sheet and the bulk actions of the more menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(onOpenLogs: () -> Unit, onOpenMenu: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val dao = remember { AppDatabase.get(ctx).downloads() }
    // The engine supplies the live speed and phase maps that are shown next to the database rows.
    val engine = remember { DownloadEngine.forContext(ctx) }
    val all by dao.observeAll().collectAsState(initial = emptyList())
    // Speeds and phases are kept as State objects and passed whole to the row builder, not read
    // here.
    val speeds = engine.liveSpeeds.collectAsState()
    val phases = engine.livePhases.collectAsState()
    val searchOpen = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val filterMenuOpen = remember { mutableStateOf(false) }
    val typeFilter = remember { mutableStateOf(TypeFilter.All) }
    val sortMenuOpen = remember { mutableStateOf(false) }
    val sortBy = remember { mutableStateOf(SortBy.Recent) }
    val moreMenuOpen = remember { mutableStateOf(false) }
    // Selection holds download ids, not items, so it stays valid while the list re-sorts or new
    // rows arrive.
    val selected = remember { mutableStateOf(setOf<Long>()) }
    val selectMode = remember { mutableStateOf(false) }
    // While this holds an item, its sheet is shown below the Scaffold. Setting it back to null
    // closes the sheet.
    val sheetItem = remember { mutableStateOf<DownloadItem?>(null) }
    // The menus write clearAllConfirm to ask for "Clear all": the value written says whether the
    // files go too, and every write, even of the same value, opens the confirmation.
    val clearAllRequest = remember { mutableStateOf<Boolean?>(null) }
    val clearAllConfirm = remember {
        object : MutableState<Boolean> {
            override var value: Boolean
                get() = clearAllRequest.value ?: false
                set(deleteFiles) { clearAllRequest.value = deleteFiles }
            /**
             * component1 and component2 let the adapter be destructured like any MutableState into
             * a value and a setter that goes through the same set logic.
             */
            override fun component1() = value
            override fun component2(): (Boolean) -> Unit = { value = it }
        }
    }
    // The filtered, sorted list is recomputed only when the rows, the search text, the type filter
    // or the sort order change. The search is trimmed, and an empty search keeps every row,
    // because every name contains "".
    val items = remember(all, search.value, typeFilter.value, sortBy.value) {
        all.filter { it.fileName.contains(search.value.trim(), ignoreCase = true) && typeFilter.value.matches(it.fileName) }
            .sortedWith(
                when (sortBy.value) {
                    SortBy.Recent -> compareByDescending { it.createdAt }
                    SortBy.Oldest -> compareBy { it.createdAt }
                    // Name sorts ignore case, so "apple.pdf" and "Apple.pdf" sort next to each
                    // other.
                    SortBy.NameAZ -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }
                    SortBy.NameZA -> compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.fileName }
                    // Items with a totalBytes of 0 come after every known size here, and first
                    // under SizeSmall.
                    SortBy.SizeBig -> compareByDescending { it.totalBytes }
                    SortBy.SizeSmall -> compareBy { it.totalBytes }
                },
            )
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            if (selectMode.value) {
                // Leaving select mode also empties the selection, so the next long press starts
                // from nothing.
                val exit = { selectMode.value = false; selected.value = emptySet() }
                TopAppBar(
                    title = { Text("${selected.value.size} selected") },
                    navigationIcon = { IconButton(onClick = exit) { Icon(Icons.Filled.Close, "Exit selection") } },
                    actions = {
                        IconButton(onClick = { selected.value.forEach { DownloadService.control(ctx, DownloadService.ACTION_PAUSE, it) } }) {
                            Icon(Icons.Filled.Pause, stringResource(R.string.action_pause))
                        }
                        IconButton(onClick = { selected.value.forEach { DownloadService.control(ctx, DownloadService.ACTION_RESUME, it) } }) {
                            Icon(Icons.Filled.PlayArrow, stringResource(R.string.action_resume))
                        }
                        IconButton(onClick = { selected.value.forEach { DownloadService.remove(ctx, it, false) }; exit() }) {
                            Icon(Icons.Filled.Delete, "Remove selected")
                        }
                    },
                )
            } else {
                TopAppBar(
                    title = { Text(stringResource(R.string.nav_downloads)) },
                    navigationIcon = { IconButton(onClick = onOpenMenu) { openMenuIcon() } },
                    actions = {
                        DownloadsTopBarActions(
                            searchOpen, search, filterMenuOpen, typeFilter, sortMenuOpen, sortBy,
                            moreMenuOpen, ctx, onOpenLogs, clearAllConfirm,
                        ).invoke(this)
                    },
                )
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The search field slides in and out with searchOpen. The text stays in search while
            // it is hidden, so the filter keeps applying.
            AnimatedVisibility(searchOpen.value) { DownloadsSearchField(search).invoke(this) }
            // The empty message also appears when rows exist but the search or type filter
            // excludes all of them.
            if (items.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.empty_downloads))
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    val row = DownloadsItemContent(items, selected, ctx, speeds, phases, selectMode, sheetItem)
                    // Rows are keyed by download id, so their identity survives re-sorting and
                    // filtering.
                    items(items.size, key = { items[it].id }, contentType = DownloadsItemContentType(NullDownloadsContentType, items)) { i ->
                        row(this, i)
                    }
                }
            }
        }
    }
    // The sheet is drawn after the Scaffold, so it sits above the list. It receives sheetItem so
    // that it can close itself.
    sheetItem.value?.let { DownloadItemSheet(it, sheetItem) }
    // The dialog text and the clearAll call both follow the requested flag. Confirm clears
    // everything and drops the request, while dismiss and Cancel only drop the request.
    clearAllRequest.value?.let { deleteFiles ->
        AlertDialog(
            onDismissRequest = { clearAllRequest.value = null },
            title = { Text(if (deleteFiles) "Clear all and delete files?" else "Clear all downloads?") },
            text = {
                Text(if (deleteFiles) "Every download leaves the list and its file is deleted." else "Every download leaves the list; the files stay.")
            },
            confirmButton = {
                TextButton(onClick = { DownloadService.clearAll(ctx, deleteFiles); clearAllRequest.value = null }) { Text("Clear all") }
            },
            dismissButton = { TextButton(onClick = { clearAllRequest.value = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
