package com.telsalio.idm.android.ui.screens

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.telsalio.idm.android.browser.BrowserState
import com.telsalio.idm.android.browser.PasswordVault
import com.telsalio.idm.android.browser.TabModel
import com.telsalio.idm.android.browser.TabPool
import com.telsalio.idm.android.browser.normalise
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---- Event handlers -----------------------------------------------------

private fun onNavigate(
    pool: TabPool, state: BrowserState,
    jsOn: State<Boolean>, desktopUa: State<Boolean>, url: String,
) = goTo(pool, state, jsOn.value, desktopUa.value, url)

private fun onAddressSubmit(
    pool: TabPool, state: BrowserState,
    jsOn: State<Boolean>, desktopUa: State<Boolean>,
    searchEngine: State<SearchEngine>, text: String,
) {
    // Blank or whitespace-only input is ignored and never reaches normalise.
    if (text.isNotBlank()) {
        val target = normalise(text, searchEngine.value)
        goTo(pool, state, jsOn.value, desktopUa.value, target)
    }
}

private fun onOpenUrl(
    pool: TabPool, state: BrowserState,
    jsOn: State<Boolean>, desktopUa: State<Boolean>, url: String,
) {
    goTo(pool, state, jsOn.value, desktopUa.value, url)
}

private fun onReload(
    pool: TabPool, active: TabModel,
    jsOn: State<Boolean>, desktopUa: State<Boolean>,
) {
    pool.viewFor(active.id, active.isIncognito, jsOn.value, desktopUa.value).reload()
}

private fun onTabBack(
    active: TabModel?, pool: TabPool, state: BrowserState,
    jsOn: State<Boolean>, desktopUa: State<Boolean>,
) {
    if (active == null) return
    val wv = pool.viewFor(active.id, active.isIncognito, jsOn.value, desktopUa.value)
    // Back walks the WebView's own history first; a tab with no history left is closed unless it
    // is the home tab, which stays open.
    if (wv.canGoBack()) {
        wv.goBack()
    } else if (active.isHome.not()) {
        state.closeTab(active.id)
    }
}

private fun onShare(ctx: Context, active: TabModel) {
    sharePage(ctx, active.url, active.title)
}

// Hands the pending password event to the vault in the background, then marks it consumed.
private fun onPasswordEvent(
    scope: CoroutineScope, state: BrowserState, vault: PasswordVault,
    event: BrowserState.PasswordEvent,
) {
    // The save runs in scope, but the event is consumed at once on this thread without waiting for
    // the save to finish.
    scope.launch {
        vault.save(event)
    }
    state.consumePasswordEvent()
}

// The per-tab mute/unmute button. Flips the flag, then pauses the tab's WebView
// if it was not muted before and resumes it otherwise.
private fun onToggleMute(
    state: BrowserState, pool: TabPool,
    tabs: State<List<TabModel>>,
    jsOn: State<Boolean>, desktopUa: State<Boolean>, tabId: Long,
) {
    state.toggleMute(tabId)
    val tab = tabs.value.firstOrNull { it.id == tabId } ?: return
    val wv = pool.viewFor(tabId, tab.isIncognito, jsOn.value, desktopUa.value)
    // toggleMute has already run, but tab comes from the tabs snapshot, so muted here may still be
    // the value from before the toggle.
    if (!tab.muted) runCatching { wv.onPause() } else runCatching { wv.onResume() }
}

// Hosts the tab's pooled WebView inside a FrameLayout.
@Composable
private fun WebViewHost(
    model: TabModel,
    pool: TabPool,
    jsOn: Boolean,
    desktopUa: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on the same inputs as the update lambda, so both capture the same model and flags.
    val factory: (Context) -> FrameLayout = remember(pool, model, jsOn, desktopUa) {
        { ctx -> createLayout(pool, model, jsOn, desktopUa, ctx) }
    }
    val update: (FrameLayout) -> Unit = remember(pool, model, jsOn, desktopUa) {
        { container -> updateLayout(pool, model, jsOn, desktopUa, container) }
    }
    AndroidView(factory = factory, modifier = modifier, update = update)
}

private fun createLayout(
    pool: TabPool,
    model: TabModel,
    jsOn: Boolean,
    desktopUa: Boolean,
    ctx: Context,
): FrameLayout {
    val container = FrameLayout(ctx).apply {
        // Fills the host so the WebView gets the whole area the modifier gives it.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }
    val wv = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
    // A WebView can only have one parent — detach before reparenting to this host.
    (wv.parent as? ViewGroup)?.removeView(wv)
    container.addView(wv)
    // A fresh WebView has no page yet; load the real URL instead of about:blank.
    if ((wv.url == null || wv.url == "about:blank") && model.url.startsWith("http")) {
        wv.loadUrl(model.url)
    }
    return container
}

private fun updateLayout(
    pool: TabPool,
    model: TabModel,
    jsOn: Boolean,
    desktopUa: Boolean,
    container: FrameLayout,
) {
    val wv = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
    val current = container.getChildAt(0) as? WebView
    // Compared by identity: the pool may hand back a different WebView for the same tab id, and
    // then the old child is dropped and the pooled one moved in.
    if (current !== wv) {
        container.removeAllViews()
        (wv.parent as? ViewGroup)?.removeView(wv)
        container.addView(wv)
    }
    // Runs on every update, even when the view was not swapped, so changed JavaScript or
    // user-agent flags reach a WebView that is already attached.
    pool.reapplySettings(model.id, jsOn, desktopUa)
}
