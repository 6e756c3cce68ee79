/*
 * A Compose address bar for a browser. Unfocused, it shows the current page address with a lock or
 * search icon, site-info and menu buttons. Once focused it becomes an empty text field, and the
 * text drives a debounced effect that fills calculator, bookmark, history, top-visited and
 * autocomplete lists. Submitting text, long-pressing the bar or tapping a suggestion all end in
 * onGo, with free text first resolved by normalise into a direct URL, a keyword-engine search or a
 * default-engine search. The shared `focused` state gates the suggestion loading, the icon click,
 * the placeholder, the kebab and whether the suggestion panel is drawn.
 */
package com.telsalio.idm.android.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.BookmarkEntry
import com.telsalio.idm.android.storage.HistoryEntry
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Address bar with DDG autocomplete + local history/bookmarks.
 * - Empty focused -> show top-visited history.
 * - Long-press -> navigate to the clipboard contents.
 * - Site Info button when a page is shown.
 * - Kebab inside the bar (when unfocused) for quick menu access.
 * - Arithmetic input -> inline answer row.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun AddressBar(
    displayUrl: String,
    isSecure: Boolean,
    isInsecure: Boolean,
    tabCount: Int,
    searchEngine: SearchEngine,
    onGo: (String) -> Unit,
    onSuggestionsVisible: (Boolean) -> Unit,
    onSiteInfo: () -> Unit = {},
    onMenu: () -> Unit = {},
) {
    val context = LocalContext.current
    // Used only by the IME Go action, so the custom-engine lookup can suspend without blocking the
    // key handler.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Set both by the click handlers and by onFocusChanged on the field. Because it is a remember
    // key for `text`, every flip rebuilds the text state.
    var focused by remember { mutableStateOf(false) }
    // While the bar has focus a changing displayUrl does not reset the text being typed.
    var text by remember(focused, displayUrl.takeUnless { focused }) {
        mutableStateOf(if (focused) "" else if (displayUrl.startsWith("fame://")) "" else displayUrl)
    }
    val focusReq = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    var history by remember { mutableStateOf<List<HistoryEntry>>(emptyList()) }
    var bookmarks by remember { mutableStateOf<List<BookmarkEntry>>(emptyList()) }
    var topVisited by remember { mutableStateOf<List<HistoryEntry>>(emptyList()) }
    // Holds the whole "expression = result" line from tryCalculator, or null when the input is not
    // arithmetic.
    var calc by remember { mutableStateOf<String?>(null) }

    // Keyed on both text and focus. A new keystroke cancels the running block, so the lookups
    // below run only for the latest text, and gaining focus reloads the top-visited list.
    LaunchedEffect(text, focused) {
        // Losing focus empties every list, so the next focus never briefly shows stale rows.
        if (!focused) {
            suggestions = emptyList(); history = emptyList(); bookmarks = emptyList()
            topVisited = emptyList(); calc = null
            return@LaunchedEffect
        }
        if (text.isBlank()) {
            // Show top-visited pages when user taps the bar.
            // LaunchedEffect re-runs whenever `focused` flips to true, so
            // each tap on the bar refreshes this against the latest history.
            suggestions = emptyList(); history = emptyList(); bookmarks = emptyList(); calc = null
            // A database failure is swallowed here, and topVisited keeps whatever value it had.
            runCatching {
                topVisited = AppDatabase.get(context).history().observeRecent(8).let {
                    // The observed result is unused; the first rows are queried directly.
                    AppDatabase.get(context).history().let { dao ->
                        dao.search("", 6)
                    }
                }
            }
            return@LaunchedEffect
        }
        // Works as a debounce. Typing again within 180 ms cancels this run at the delay, before
        // any query starts.
        delay(180)
        val q = text.trim()
        // The calculator is tried before the length check, but tryCalculator itself rejects
        // anything under 3 characters.
        calc = tryCalculator(q)
        topVisited = emptyList()
        // A single character clears the lists and skips both database and autocomplete queries.
        if (q.length < 2) { suggestions = emptyList(); history = emptyList(); bookmarks = emptyList(); return@LaunchedEffect }
        val db = AppDatabase.get(context)
        // At most 3 bookmarks, 5 history entries and 6 autocomplete strings are kept. The panel
        // shows them in that priority after the calculator row.
        bookmarks = db.bookmarks().search(q, 3)
        history   = db.history().search(q, 5)
        suggestions = Autocomplete.ddg(q).take(6)
    }

    // Reports panel visibility to the caller. The panel is drawn exactly when `focused` is true,
    // so this mirrors it.
    LaunchedEffect(focused) { onSuggestionsVisible(focused) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .combinedClickable(
                    onClick = { focused = true; focusReq.requestFocus() },
                    onLongClick = {
                        // Navigate straight to the clipboard contents.
                        val clip = readClipboardText(context)?.trim()
                        if (!clip.isNullOrBlank()) onGo(normalise(clip, searchEngine))
                    }
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val showLock = !focused && !displayUrl.startsWith("fame://")
            // isInsecure is checked first, so the open lock wins if both flags are true. The
            // search icon shows when neither is set.
            val icon = when {
                isInsecure -> Icons.Outlined.LockOpen
                isSecure   -> Icons.Outlined.Lock
                else       -> Icons.Outlined.Search
            }
            Icon(
                imageVector = icon,
                contentDescription = "Site info",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(50))
                    .clickable(enabled = showLock) { onSiteInfo() }
            )
            Box(Modifier.size(8.dp))
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp()),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go
                ),
                keyboardActions = KeyboardActions(onGo = {
                    val q = text.trim(); if (q.isNotBlank()) {
                        // A first word that is a custom engine's keyword searches the rest with
                        // that engine's template.
                        scope.launch(Dispatchers.Main) {
                            // substringBefore with an empty default gives "" for single-word
                            // input, so only input containing a space can carry a real keyword.
                            val custom = AppDatabase.get(context).customEngines().byKeyword(q.substringBefore(' ', ""))
                            // For "kw two words" with a matching engine, the rest is URL-encoded
                            // ("two+words") and appended to the template. Without a match,
                            // normalise still handles the built-in keywords.
                            onGo(custom?.let { it.urlTemplate + URLEncoder.encode(q.substringAfter(' '), "UTF-8") } ?: normalise(q, searchEngine))
                        }
                        // Runs at once, without waiting for the launched lookup. Clearing focus
                        // also makes the suggestion effect empty every list.
                        focused = false; keyboard?.hide()
                    }
                }),
                decorationBox = { inner ->
                    if (text.isEmpty() && !focused) {
                        if (displayUrl.startsWith("fame://")) {
                            Text(
                                text = "Search or enter URL",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        } else {
                            Text(
                                text = emphasiseHost(displayUrl),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    inner()
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusReq)
                    .onFocusChanged { focused = it.isFocused }
            )
            // Kebab menu pinned to the right end of the bar while unfocused.
            if (!focused) {
                // Shown only while unfocused, so the text field gets the full width when typing.
                IconButton(
                    onClick = onMenu,
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        Icons.Outlined.MoreVert,
                        contentDescription = "Menu",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
        // Row order is calculator, bookmarks, history, top-visited, then autocomplete.
        if (focused) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
                calc?.let { ans ->
                    SuggestionRow(icon = Icons.Outlined.Calculate, title = ans, subtitle = "Calculator") {
                        // Tapping the answer copies the whole "expression = result" string and
                        // keeps the bar focused instead of navigating.
                        copyToClipboard(context, "answer", ans)
                    }
                }
                // Rebuilt on every recomposition. It de-duplicates by exact URL across bookmarks,
                // history and top-visited, so a bookmarked page that is also in history appears
                // once, as a bookmark. Autocomplete strings are not checked against it.
                val seen = mutableSetOf<String>()
                bookmarks.forEach {
                    if (seen.add(it.url)) SuggestionRow(icon = Icons.Outlined.Bookmark, title = it.title.ifBlank { it.url }, subtitle = it.url) {
                        // Stored URLs are passed to onGo as they are, without normalise.
                        onGo(it.url); focused = false; keyboard?.hide()
                    }
                }
                history.forEach {
                    if (seen.add(it.url)) SuggestionRow(icon = Icons.Outlined.History, title = it.title.ifBlank { it.url }, subtitle = it.url) {
                        onGo(it.url); focused = false; keyboard?.hide()
                    }
                }
                topVisited.forEach {
                    if (seen.add(it.url)) SuggestionRow(icon = Icons.Outlined.Public, title = it.title.ifBlank { it.url }, subtitle = it.url) {
                        onGo(it.url); focused = false; keyboard?.hide()
                    }
                }
                suggestions.forEach { s ->
                    SuggestionRow(icon = Icons.Outlined.Search, title = s, subtitle = null) {
                        // Autocomplete text goes through normalise, so a suggestion like
                        // "example.com" opens directly instead of being searched.
                        onGo(normalise(s, searchEngine)); focused = false; keyboard?.hide()
                    }
                }
            }
        }
    }
}

/**
 * One list row: the title is limited to one line, and the subtitle line is omitted when it is null
 * or blank, as for autocomplete rows.
 */
@Composable
private fun SuggestionRow(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Box(Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Highlight the host portion of a URL. */
fun emphasiseHost(url: String): AnnotatedString = buildAnnotatedString {
    val prefix = when {
        url.startsWith("https://", ignoreCase = true) -> "https://"
        url.startsWith("http://",  ignoreCase = true) -> "http://"
        else -> ""
    }
    val rest = url.removePrefix(prefix)
    val slash = rest.indexOf('/')
    val host  = if (slash < 0) rest else rest.substring(0, slash)
    val tail  = if (slash < 0) "" else rest.substring(slash)
    if (prefix.isNotEmpty()) append(prefix)
    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(host) }
    if (tail.isNotEmpty()) append(tail)
}

/* ---------- Calculator backed by ShuntingYard ----------- */

fun tryCalculator(s: String): String? {
    // Input passes only if it has at least 3 characters, contains an operator, and uses only
    // digits, dots, whitespace, operators, parentheses and e/E. So "12" and "a+b" return null,
    // while "1e3+1" reaches the evaluator.
    val trimmed = s.trim()
    if (trimmed.length < 3) return null
    if (!trimmed.any { it in "+-*/" }) return null
    if (!trimmed.all { it.isDigit() || it == '.' || it.isWhitespace() || it in "+-*/().eE" }) return null
    return runCatching {
        // A null from the evaluator returns null from tryCalculator itself. Exceptions from
        // evaluating or formatting become null through getOrNull.
        val v = ShuntingYard.eval(trimmed) ?: return null
        // Whole results print without a decimal part, so "2*3" gives "2*3 = 6". Other results use
        // 10 significant digits with trailing zeros dropped, so "1/3" gives "1/3 = 0.3333333333".
        // A result in exponent form keeps its digits, since its exponent may end in zero.
        val pretty = if (v == v.toLong().toDouble()) v.toLong().toString()
                     else "%.10g".format(v).let { if ('e' in it) it else it.trimEnd('0').trimEnd('.') }
        "$trimmed = $pretty"
    }.getOrNull()
}

fun normalise(input: String, engine: SearchEngine): String {
    val s = input.trim()
    // Already-qualified URLs and fame:// links pass through unchanged.
    if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("fame://")) return s
    // After the trim a space can never come first, so space > 0 simply means there are at least
    // two words.
    val space = s.indexOf(' ')
    if (space > 0) {
        // The keyword is lowercased, so "YT music" matches "yt", but the rest of the query keeps
        // its case.
        val firstWord = s.substring(0, space).lowercase()
        val rest = s.substring(space + 1)
        keywordEngine(firstWord)?.let { return it.searchUrl(rest) }
    }
    if (!s.contains(' ') && (s.contains('.'))) return "https://" + s
    return engine.searchUrl(s)
}

/**
 * Exact, case-sensitive match on the short and long aliases. normalise lowercases before calling,
 * and an unknown word gives null, which falls through to the URL and default-search rules.
 */
fun keywordEngine(key: String): SearchEngine? = when (key) {
    "g", "google"            -> SearchEngine.Google
    "ddg", "duck"            -> SearchEngine.DuckDuckGo
    "bing", "b"              -> SearchEngine.Bing
    "yt", "youtube"          -> SearchEngine.YouTube
    "tt"                     -> SearchEngine.TikTok
    "w", "wiki", "wp"        -> SearchEngine.Wikipedia
    "x", "tw", "twitter"     -> SearchEngine.X
    "amz", "amazon"          -> SearchEngine.Amazon
    "rd", "reddit"           -> SearchEngine.Reddit
    "ebay"                   -> SearchEngine.Ebay
    "imdb"                   -> SearchEngine.IMDb
    "map", "maps"            -> SearchEngine.GoogleMaps
    "tr", "translate"        -> SearchEngine.GoogleTranslate
    "gh", "github"           -> SearchEngine.GitHub
    "so"                     -> SearchEngine.StackOverflow
    "br", "brave"            -> SearchEngine.Brave
    "e", "eco"               -> SearchEngine.Ecosia
    "yelp"                   -> SearchEngine.Yelp
    else -> null
}

/**
 * Returns null when the clipboard service, the clip or its first item is missing. coerceToText
 * turns a non-text item, such as a URI, into its text form.
 */
private fun readClipboardText(ctx: Context): String? {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val clip = cm.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    return clip.getItemAt(0).coerceToText(ctx)?.toString()
}

/**
 * Does nothing if the clipboard service is unavailable. The label is the clip's description, not
 * part of the copied text.
 */
private fun copyToClipboard(ctx: Context, label: String, value: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText(label, value))
}

/**
 * Builds a sp-unit size from an Int, used for the field's 14 sp font.
 */
private fun Int.sp(): TextUnit = TextUnit(this.toFloat(), TextUnitType.Sp)
