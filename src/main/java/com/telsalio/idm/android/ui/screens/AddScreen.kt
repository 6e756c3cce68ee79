/*
 * Builds the screen for adding a download link, where a form routes each link down one of three
 * paths. A streaming-site link is probed by Extractor in a coroutine, and its formats are shown
 * for a single pick. A link that PageScanner deems scannable is scanned, and its files are shown
 * with checkboxes. Any other link goes straight to DownloadService. AddScreen owns the field, busy
 * flag, error, probe result and scan result as MutableState objects, and the helper actions and
 * content builders write these back to switch what the screen shows; each successful submit clears
 * the field and calls onClose.
 */
package com.telsalio.idm.android.ui.screens

import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telsalio.idm.android.R
import com.telsalio.idm.android.openMenuIcon
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.extractor.Extractor
import com.telsalio.idm.android.extractor.PageScanner
import com.telsalio.idm.android.sniffer.SniffMatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.runtime.MutableState
import com.telsalio.idm.android.extractor.AudioPairing
import com.telsalio.idm.android.logs.LogRing

/** A page of a streaming site, as SniffMatcher's match tells it: its formats are probed. */
fun isStreamingSite(url: String): Boolean = SniffMatcher.match(url)?.kind == SniffMatcher.Kind.STREAMING

/** One format of a probe: its label, codecs and note. */
@Composable
fun FormatRow(f: Extractor.Format, onClick: () -> Unit) {
    // The whole row is the tap target, so a tap anywhere on a format picks it.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(f.label, fontWeight = FontWeight.Medium)
        // Codecs equal to "none" are dropped and nulls are skipped. For example, note "720p",
        // vcodec "avc1" and acodec "none" show "720p · avc1", and a row with nothing left draws no
        // detail line.
        val detail = listOfNotNull(f.formatNote, f.vcodec?.takeIf { it != "none" }, f.acodec?.takeIf { it != "none" })
        if (detail.isNotEmpty()) Text(detail.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    }
}

/** The probed formats of [res]; a tap picks one. */
@Composable
fun QualityPicker(res: Extractor.Result, onPick: (Extractor.Format) -> Unit) {
    Text(res.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
    LazyColumn(Modifier.fillMaxSize()) {
        // The row renderer is built once per LazyColumn content pass, then called for each index
        // with the item scope.
        val row = QualityPickerFormatItem(res.formats, onPick)
        items(res.formats.size, contentType = QualityPickerContentType({ it.isAudio }, res.formats)) { i -> row(this, i) }
    }
}

/** The files that a page scan found, each with a checkbox; the button enqueues the checked ones. */
@Composable
fun PageFilesPicker(files: List<PageScanner.ScannedFile>, onPicked: (List<PageScanner.ScannedFile>) -> Unit) {
    // Keyed on files, so every file starts checked and a new scan result resets the selection.
    // Selection is by url: if two of three files share a url, all checked shows "Download 2 of 3",
    // and toggling one of the pair toggles both.
    val selected = remember(files) { mutableStateOf(files.map { it.url }.toSet()) }
    // Enqueues the checked files in the order they were found; with nothing checked, it passes an
    // empty list.
    Button(onClick = { onPicked(files.filter { it.url in selected.value }) }, modifier = Modifier.padding(16.dp)) {
        Text("Download ${selected.value.size} of ${files.size}")
    }
    LazyColumn(Modifier.fillMaxSize()) {
        items(files.size) { i ->
            val file = files[i]
            val isSelected = file.url in selected.value
            // The whole row toggles the file. isSelected is captured at this composition, and the
            // next composition builds a new toggle.
            Row(
                Modifier.fillMaxWidth().clickable(onClick = AddScreenToggleSelection(selected, isSelected, file)).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox has no handler of its own, so taps fall through to the row and the
                // checkbox only mirrors the state.
                Checkbox(checked = isSelected, onCheckedChange = null)
                Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp))
            }
        }
    }
}

/**
 * Add a link: as the button's label says, a streaming page's formats are probed and one picked, a
 * page is scanned for files and several picked, anything else goes straight to the queue.
 * [initialUrl] is a link shared to the app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddScreen(initialUrl: String?, onClose: () -> Unit, onOpenMenu: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on initialUrl, so a newly shared link replaces whatever was typed.
    val url = remember(initialUrl) { mutableStateOf(initialUrl.orEmpty()) }
    // True while a probe or scan runs; it disables the submit button and swaps the button's label
    // for a spinner.
    val probing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // When set, the screen shows the format list instead of the form, and it takes precedence over
    // scanned.
    val probed = remember { mutableStateOf<Extractor.Result?>(null) }
    val scanned = remember { mutableStateOf<List<PageScanner.ScannedFile>?>(null) }
    val scope = rememberCoroutineScope()
    // On each resume an empty field takes a link from the clipboard.
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered again if the owner changes; the
    // block's last value is its disposal result.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && url.value.isBlank()) {
                val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
                // Only the first clip item is read, as trimmed text; an empty clipboard or a
                // missing service leaves text null.
                val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()?.trim()
                // The text must start with "http" in any case, so both http and https links pass
                // and plain words are ignored. A typed entry is never overwritten, because the
                // field must be blank.
                if (text != null && text.startsWith("http", ignoreCase = true)) url.value = text
            }
        }
        owner.lifecycle.addObserver(obs)
        AddScreenLifecycleDisposable(owner, obs)
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_add)) },
                navigationIcon = { IconButton(onClick = onOpenMenu) { openMenuIcon() } },
                actions = { AddScreenCloseButton(onClose).invoke() },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            val res = probed.value
            val files = scanned.value
            // A probe result wins over a scan result; the input form appears only when both are
            // null.
            when {
                res != null -> AddScreenQualityContent(res, context, probed, url, onClose).invoke(this)
                files != null -> AddScreenFilesContent(files, context, scanned, url, onClose).invoke(this)
                else -> {
                    OutlinedTextField(
                        value = url.value,
                        onValueChange = { url.value = it; error.value = null },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        placeholder = { Text(stringResource(R.string.add_url_hint)) },
                        singleLine = true,
                    )
                    Button(
                        onClick = {
                            val link = url.value.trim()
                            if (link.isEmpty()) {
                                // The error clears on the next edit through onValueChange.
                                error.value = "Enter a link"
                            } else if (isStreamingSite(link)) {
                                // probing is set before launch, so the button is disabled at once
                                // and a second tap cannot start another run; the action clears it
                                // in its finally.
                                probing.value = true
                                // The coroutine comes from rememberCoroutineScope, so it is
                                // cancelled if the screen leaves composition.
                                scope.launch { AddScreenProbeAction(url, probed, error, probing).invoke(this) }
                            } else if (PageScanner.looksScannable(link)) {
                                probing.value = true
                                scope.launch { AddScreenPageScanAction(context, url, scanned, error, probing, onClose).invoke(this) }
                            } else {
                                // A link that is neither streaming nor scannable is queued
                                // trimmed, then the field is cleared and the screen closes.
                                DownloadService.enqueue(context, link)
                                url.value = ""
                                onClose()
                            }
                        },
                        enabled = !probing.value,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        content = AddScreenButtonLabel(probing, url),
                    )
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
                }
            }
        }
    }
}

private fun AddScreenButtonLabel(
    probing: MutableState<Boolean>,
    url: MutableState<String>,
): @Composable RowScope.() -> Unit = {
    if (probing.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        // Follows the same branch order as onClick, so the label names the path a tap will take
        // for the current field.
        Text(
            if (isStreamingSite(url.value)) "Probe formats"
            else if (PageScanner.looksScannable(url.value)) "Scan page for files"
            else "Add to queue",
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun AddScreenCloseButton(onClose: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onClose) {
        Icon(Icons.Filled.Close, contentDescription = "Close")
    }
}

private fun AddScreenFilesContent(
    files: List<PageScanner.ScannedFile>,
    context: Context,
    scanned: MutableState<List<PageScanner.ScannedFile>?>,
    url: MutableState<String>,
    onSubmitted: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    val onPicked = remember(context, onSubmitted) {
        { picked: List<PageScanner.ScannedFile> ->
            picked.forEach { f ->
                DownloadService.enqueue(
                    context, f.url, f.name,
                )
            }
            // Clearing the scan result drops the file list, so the form is what shows next.
            scanned.value = null
            url.value = ""
            onSubmitted()
        }
    }
    PageFilesPicker(files = files, onPicked = onPicked)
}

/**
 * Holds the states it writes, so the scan can run in a launched coroutine and still report back to
 * the screen.
 */
private class AddScreenPageScanAction(
    private val context: Context,
    private val url: MutableState<String>,
    private val scanned: MutableState<List<PageScanner.ScannedFile>?>,
    private val error: MutableState<String?>,
    private val probing: MutableState<Boolean>,
    private val onSubmitted: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Reads url.value when the coroutine runs.
            val files = PageScanner.scan(url.value)
            // An empty scan is not an error: the page link itself is queued and the screen closes.
            if (files.isNotEmpty()) {
                scanned.value = files
            } else {
                // No file links — fall back to enqueuing the page URL as-is.
                DownloadService.enqueue(context, url.value)
                url.value = ""
                onSubmitted()
            }
        } catch (t: Throwable) {
            LogRing.e("FameIdm.Add", "page scan failed", t)
            // A null message falls back to the exception's simple class name, so the error line is
            // never blank; because scanned stays null, the form can show it.
            error.value = t.message ?: t.javaClass.simpleName
        } finally {
            // Runs on success, on an empty result and on failure alike, re-enabling the button.
            probing.value = false
        }
    }
}

private class AddScreenProbeAction(
    private val url: MutableState<String>,
    private val probed: MutableState<Extractor.Result?>,
    private val error: MutableState<String?>,
    private val probing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // On success the screen switches to the quality picker; on failure probed keeps its
            // previous value and the error shows under the form.
            probed.value = Extractor.extract(url.value)
        } catch (t: Throwable) {
            LogRing.e("FameIdm.Add", "extract failed", t)
            error.value = t.message ?: t.javaClass.simpleName
        } finally {
            probing.value = false
        }
    }
}

private fun AddScreenQualityContent(
    res: Extractor.Result,
    context: Context,
    probed: MutableState<Extractor.Result?>,
    url: MutableState<String>,
    onSubmitted: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    val onPick = remember(res, context, onSubmitted) {
        { picked: Extractor.Format ->
            val titleSuffix = when {
                // For example, a video format with height 720 gives " (720p)", and an audio format
                // gives " (audio)". A video format with no height that is not audio gets no
                // suffix. hasVideo is tested before isAudio.
                picked.hasVideo && picked.height != null -> " (${picked.height}p)"
                picked.isAudio -> " (audio)"
                else -> ""
            }
            // The title is capped at 120 characters after the suffix is added, so a long title can
            // lose part or all of its suffix.
            val enqueueTitle = "${res.title}$titleSuffix".take(120)
            if (picked.hasVideo && !picked.hasAudio) {
                // Video-only DASH format — pair it with the best
                // matching audio so the file actually plays audio.
                val audio = AudioPairing.bestAudioFor(picked, res.formats)
                // If no audio matches, the video-only format is queued alone.
                if (audio != null) {
                    DownloadService.enqueuePair(
                        context, picked.url, audio.url, enqueueTitle, picked.httpHeaders,
                    )
                } else {
                    DownloadService.enqueue(
                        context, picked.url, enqueueTitle, picked.httpHeaders,
                    )
                }
            } else {
                DownloadService.enqueue(
                    context, picked.url, enqueueTitle, picked.httpHeaders,
                )
            }
            // Resetting probed drops the picker, so the form shows next.
            probed.value = null
            url.value = ""
            onSubmitted()
        }
    }
    QualityPicker(res = res, onPick = onPick)
}

private class AddScreenToggleSelection(
    private val selected: MutableState<Set<String>>,
    private val isSelected: Boolean,
    private val file: PageScanner.ScannedFile,
) : () -> Unit {
    override fun invoke() {
        val s = selected.value
        // For example, with selected {a, b}, tapping b (checked) gives {a}, and tapping c gives
        // {a, b, c}.
        selected.value = if (isSelected) s - file.url else s + file.url
    }
}
