/*
 * Drives the browser screen end to end under Robolectric. Each test starts from the launched
 * activity, opens the browser from the drawer and acts through Compose semantics nodes, while
 * WebView callbacks are faked through the WebView's shadow. Setup empties tabs and history, fixes
 * the search engine, marks onboarding done and then cuts the shared BrowserState down to one home
 * tab. The helpers go, load and menu submit addresses, simulate a page starting and finishing, and
 * open menu entries. state, active and view read the live BrowserState on each call, so checks
 * always reach the current tab's WebView. Results are checked in the database, in started service
 * intents and in the shadow's recorded loads and scripts.
 */
package com.telsalio.idm.android.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.MainActivity
import com.telsalio.idm.android.browser.Autocomplete
import com.telsalio.idm.android.browser.BrowserPrefs
import com.telsalio.idm.android.browser.BrowserState
import com.telsalio.idm.android.browser.FakeAndroidKeyStore
import com.telsalio.idm.android.browser.PasswordVault
import com.telsalio.idm.android.browser.PrivacyToggles
import com.telsalio.idm.android.browser.SearchEngine
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.settings.SettingsStore
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.BookmarkEntry
import com.telsalio.idm.android.storage.DownloadProtocol
import com.telsalio.idm.android.storage.HistoryEntry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest {
    /**
     * The rule launches MainActivity before each test, so setup waits on the UI it shows rather
     * than creating it.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Tests write rows here for the screens to show and read back what the UI wrote, so both sides
     * must use this same database.
     */
    private val db = AppDatabase.get(app)

    /**
     * runBlocking lets the suspend store calls run inside a plain JUnit setup method. Each
     * waitUntil makes sure a node has appeared before it is clicked.
     */
    @Before fun openBrowser() = runBlocking {
        // No suggestion request leaves the machine: the endpoint is a closed port on 127.0.0.1.
        Autocomplete.ddgEndpoint = "http://127.0.0.1:9/ac?q="
        // Deletes every stored tab row one by one, so no tab from an earlier test remains in the
        // table.
        db.tabs().snapshot().forEach { db.tabs().deleteById(it.id) }
        db.history().clear()
        // DuckDuckGo is fixed here so that search URLs can be compared with
        // SearchEngine.DuckDuckGo.searchUrl.
        BrowserPrefs(app).setSearchEngine(SearchEngine.DuckDuckGo)
        SettingsStore(app).setOnboardingDone(true)
        // The drawer button is matched by its content description. The longer wait on "Menu" below
        // gives the browser screen time to build.
        compose.waitUntil(5000) { has("Open menu", description = true) }
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.waitUntil(5000) { has("Browser") }
        compose.onNodeWithText("Browser").performClick()
        compose.waitUntil(10_000) { has("Menu", description = true) }
        // The browser's state outlives a test: start from one home tab.
        state.newTab(false)
        // newTab runs first so that closeOtherTabs keeps this fresh tab as the active one,
        // whatever tabs an earlier test left open.
        state.closeOtherTabs(active().id)
    }

    /** The address bar hands a submitted address on through the main thread's queue: run it. */
    private fun idled(): Boolean { shadowOf(Looper.getMainLooper()).idle(); return true }

    /**
     * Reports whether a node is present without failing. assertExists throws when no node matches,
     * or when several do, and runCatching turns that into false so waitUntil can keep polling.
     * Text is matched as a substring, but content descriptions must match in full.
     */
    private fun has(text: String, description: Boolean = false) = runCatching {
        if (description) compose.onNodeWithContentDescription(text).assertExists() else compose.onNodeWithText(text, substring = true).assertExists()
    }.isSuccess

    /**
     * The !! makes a test fail at once if no browser state is present when it is read.
     */
    private val state get() = BrowserState.peek()!!
    private fun active() = state.getActive()!!
    /**
     * Looked up afresh on every call, so after a tab switch it returns the new active tab's
     * WebView.
     */
    private fun view(): WebView = active().let { state.tabPool!!.viewFor(it.id, it.isIncognito, true, false) }

    /**
     * Replaces the whole address bar text and then sends the IME action that submits it. onNode
     * throws if more than one editable node is on screen.
     */
    private fun go(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    /** Opens [url] from the address bar; the WebView then reports the page started and finished. */
    private fun load(url: String) {
        go(url)
        // waitUntil re-runs this block, so the looper is drained on every poll until the shadow
        // records the URL as loaded.
        compose.waitUntil(5000) { idled() && shadowOf(view()).lastLoadedUrl == url }
        // Robolectric's WebView renders nothing, so the app's own WebViewClient is called with the
        // start and finish callbacks that a real page would trigger.
        val client = shadowOf(view()).webViewClient
        client.onPageStarted(view(), url, null)
        client.onPageFinished(view(), url)
        // The tab's url follows those callbacks. Waiting for it means the rest of the test sees
        // this page as the current one.
        compose.waitUntil(5000) { active().url == url }
    }

    /** Taps the menu's [item]; the drawer's own entries ("Settings") are not the menu's. */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        // Both conditions are required, so an entry with the same label outside the popup does not
        // match.
        val entry = compose.onNode(hasText(item) and hasAnyAncestor(isPopup()))
        compose.waitUntil(5000) { runCatching { entry.assertExists() }.isSuccess }
        // performScrollTo brings entries below the popup's visible area into view before the
        // click.
        entry.performScrollTo().performClick()
    }

    /**
     * Drains Robolectric's record of started services. nextStartedService returns null once the
     * record is empty, which ends the sequence. Each call consumes what it returns, so one call
     * also throws away older intents.
     */
    private fun services(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * Sends back through the activity's own dispatcher on its thread, as the system back button
     * would.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun addressBarLoadsRecordsHistorySearchesAndBackWalksThenClosesTheTab() {
        // Text being typed stays while the page moves on to another address.
        compose.onNode(hasSetTextAction()).performClick()
        // The typed text is never submitted. The next steps check that a navigation does not
        // overwrite it.
        compose.onNode(hasSetTextAction()).performTextInput("typed")
        // Calling onPageStarted directly simulates the page moving to another address on its own,
        // with no address bar submit involved.
        shadowOf(view()).webViewClient.onPageStarted(view(), "http://127.0.0.1/moved.html", null)
        compose.waitUntil(5000) { active().url == "http://127.0.0.1/moved.html" }
        compose.onNode(hasSetTextAction()).assert(hasText("typed"))
        load("http://127.0.0.1/a.html")
        // Polled because the history row for a finished page may only appear after load returns.
        compose.waitUntil(5000) { runBlocking { db.history().byUrl("http://127.0.0.1/a.html") } != null }
        go("cats and dogs")
        // Text that is not an address becomes a search URL of the configured engine, which setup
        // set to DuckDuckGo.
        compose.waitUntil(5000) { idled() && shadowOf(view()).lastLoadedUrl == SearchEngine.DuckDuckGo.searchUrl("cats and dogs") }
        state.openInNewTab("http://127.0.0.1/b.html")
        // view() now resolves to the new tab, so this also shows that openInNewTab makes that tab
        // active.
        compose.waitUntil(5000) { state.tabs.value.size == 2 && idled() && shadowOf(view()).lastLoadedUrl == "http://127.0.0.1/b.html" }
        // While the shadow reports history, back steps back inside the WebView, exactly one goBack
        // call, instead of leaving the tab.
        shadowOf(view()).setCanGoBack(true)
        back()
        compose.waitUntil(5000) { shadowOf(view()).goBackInvocations == 1 }
        // With no history left, back closes the tab. Two tabs become one.
        shadowOf(view()).setCanGoBack(false)
        back()
        compose.waitUntil(5000) { state.tabs.value.size == 1 }
    }

    @Test
    fun menuBookmarksAddsToReadingListFindsAndSendsDoNotTrack() {
        // The pref reaches PrivacyToggles with a delay, so the test waits for it before loading
        // the page.
        runBlocking { BrowserPrefs(app).setDnt(true) }
        compose.waitUntil(5000) { PrivacyToggles.dnt }
        val url = "http://127.0.0.1/page.html"
        load(url)
        // The page load must carry the DNT header with the value "1" among its extra headers.
        assertEquals("1", shadowOf(view()).lastAdditionalHttpHeaders["DNT"])
        // Removes entries left by earlier runs, so the menu offers "Bookmark this page" rather
        // than "Remove bookmark".
        runBlocking { db.bookmarks().removeByUrl(url); db.readingList().deleteByUrl(url) }
        menu("Bookmark this page")
        compose.waitUntil(5000) { runBlocking { db.bookmarks().isBookmarked(url) } }
        // Once the page is bookmarked the menu offers "Remove bookmark", and choosing it deletes
        // the row again.
        menu("Remove bookmark")
        compose.waitUntil(5000) { !runBlocking { db.bookmarks().isBookmarked(url) } }
        menu("Add to reading list")
        compose.waitUntil(5000) { runBlocking { db.readingList().observeAll().first() }.any { it.url == url } }
        menu("Find in page")
        compose.waitUntil(5000) { has("Previous") }
        // Index 1 picks the find bar's field. This relies on the address bar being the first
        // editable node in the tree.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("needle")
        compose.waitUntil(5000) { state.find.value?.query == "needle" }
        // Prefs persist beyond a test, so each one set here is turned off once its check is done.
        runBlocking { BrowserPrefs(app).setDnt(false) }
        // HTTPS-only cancels a frame's plain-http navigation without loading it over the page.
        runBlocking { BrowserPrefs(app).setHttpsOnly(true) }
        compose.waitUntil(5000) { PrivacyToggles.httpsOnly }
        // A request built by hand for a subframe over plain http, which is the case HTTPS-only has
        // to stop.
        val frame = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1/frame.html")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A true result tells the WebView not to navigate. lastLoadedUrl still equal to the page
        // shows that nothing was loaded in its place.
        assertTrue(shadowOf(view()).webViewClient.shouldOverrideUrlLoading(view(), frame))
        assertEquals(url, shadowOf(view()).lastLoadedUrl)
        runBlocking { BrowserPrefs(app).setHttpsOnly(false) }
    }

    @Test
    fun menuSettingsShowsTheSettingsScreen() {
        menu("Settings")
        // The presence of "Downloads at once" is used as the sign that the settings screen opened.
        compose.waitUntil(5000) { has("Downloads at once") }
    }

    @Test
    fun toolbarOpensTabsAndTheSwitcherSelectsAndClosesThem() {
        load("http://127.0.0.1/first.html")
        menu("New tab")
        // "New tab" adds a home tab and makes it the active one.
        compose.waitUntil(5000) { state.tabs.value.size == 2 && active().isHome }
        // The toolbar's tab button shows the count, so clicking "Tabs 2" also checks that exactly
        // two tabs exist.
        compose.onNodeWithText("Tabs 2").performClick()
        compose.waitUntil(5000) { has("first.html") }
        // useUnmergedTree finds the text even where a parent merges its children's semantics.
        // onFirst picks one node when several hold the name.
        compose.onAllNodesWithText("first.html", substring = true, useUnmergedTree = true).onFirst().performClick()
        compose.waitUntil(5000) { active().url == "http://127.0.0.1/first.html" }
        compose.onNodeWithText("Tabs 2").performClick()
        // Reopens the switcher and uses "New incognito tab" as the sign that it is showing.
        compose.waitUntil(5000) { has("New incognito tab") }
        // Closes whichever tab is listed first. The check only counts the tabs that remain.
        compose.onAllNodesWithContentDescription("Close tab")[0].performClick()
        compose.waitUntil(5000) { state.tabs.value.size == 1 }
    }

    @Test
    fun sniffedPlaylistShowsInThePillAndItsDownloadIsQueuedAsHls() {
        load("http://127.0.0.1/live.html")
        // Reports a request as if it had been sniffed from the page's traffic, with the HLS
        // playlist MIME type and no headers.
        state.onNetworkSniffed(active().id, "http://127.0.0.1/live/stream.m3u8", "application/vnd.apple.mpegurl", emptyMap())
        // The pill shows how many sniffed media items the active tab has.
        compose.waitUntil(5000) { has("1 download") }
        compose.onNodeWithText("1 download").performClick()
        compose.waitUntil(5000) { has("stream.m3u8") }
        // Drains earlier service intents, such as any sent at launch, so only intents caused by
        // the click are searched next.
        services()
        // Picks the last node whose content description contains "Download".
        compose.onAllNodesWithContentDescription("Download", substring = true).onLast().performClick()
        var queued: Intent? = null
        // Each poll drains the queue, so the enqueue intent is kept on the poll that finds it and
        // the loop stops there.
        compose.waitUntil(5000) { queued = services().firstOrNull { it.action == DownloadService.ACTION_ENQUEUE }; queued != null }
        assertEquals("http://127.0.0.1/live/stream.m3u8", queued!!.getStringExtra(DownloadService.EXTRA_URL))
        // The playlist must be queued with protocol HLS, not as a plain file.
        assertEquals(DownloadProtocol.HLS.name, queued!!.getStringExtra(DownloadService.EXTRA_PROTOCOL))
    }

    @Test
    fun historyGroupsByDayOpensAndClearsAfterConfirmingAndBookmarksOpenAndDelete() {
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        runBlocking {
            db.history().upsert(HistoryEntry(url = "http://127.0.0.1/today.html", title = "Today page"))
            // Dated three days back so that its day group differs from today's.
            db.history().upsert(HistoryEntry(url = "http://127.0.0.1/old.html", title = "Old page", visitedAt = System.currentTimeMillis() - 3 * day))
            // Empties the bookmarks so "Saved page" is the only one, which the final empty check
            // relies on.
            db.bookmarks().snapshot().forEach { db.bookmarks().deleteById(it.id) }
            db.bookmarks().upsert(BookmarkEntry(url = "http://127.0.0.1/saved.html", title = "Saved page"))
        }
        menu("History")
        compose.waitUntil(5000) { has("Old page") }
        // Formats a timestamp as a medium-style date in the default locale. Both days must appear
        // as group labels.
        val dayLabel = { ts: Long -> java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(java.util.Date(ts)) }
        assertTrue(has(dayLabel(System.currentTimeMillis())) && has(dayLabel(System.currentTimeMillis() - 3 * day)))
        compose.onNodeWithText("Old page").performClick()
        // Tapping an entry leaves the history screen and loads the page in the active tab. "Today
        // page" disappearing shows that the screen closed.
        compose.waitUntil(5000) { !has("Today page") && idled() && shadowOf(view()).lastLoadedUrl == "http://127.0.0.1/old.html" }
        menu("History")
        compose.waitUntil(5000) { has("Today page") }
        // The clear button has no label, so it is found by its position.
        topBarButton(back = false).performClick()
        compose.waitUntil(5000) { has("Clear all history?") }
        // Makes sure rows exist before clearing, so the later empty check can only pass through
        // the dialog's Clear.
        assertTrue(runBlocking { db.history().mostRecent() }.isNotEmpty())
        compose.onNodeWithText("Clear").performClick()
        compose.waitUntil(5000) { runBlocking { db.history().mostRecent() }.isEmpty() }
        // Leaves history through the top bar's back button before the bookmarks screen is opened.
        topBarButton(back = true).performClick()
        menu("Bookmarks")
        compose.waitUntil(5000) { has("Saved page") }
        compose.onNodeWithText("Saved page").performClick()
        compose.waitUntil(5000) { !has("Saved page") && idled() && shadowOf(view()).lastLoadedUrl == "http://127.0.0.1/saved.html" }
        menu("Bookmarks")
        compose.waitUntil(5000) { has("Saved page") }
        // Exactly one Delete button exists because only one bookmark remains.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.waitUntil(5000) { runBlocking { db.bookmarks().snapshot() }.isEmpty() }
    }

    /** The history screen's top bar holds two unlabelled buttons: back at its start, clear at its end. */
    private fun topBarButton(back: Boolean): SemanticsNodeInteraction {
        // Matches nodes that have neither a content description nor text.
        val unlabelled = SemanticsMatcher("has no label") {
            !it.config.contains(SemanticsProperties.ContentDescription) && !it.config.contains(SemanticsProperties.Text)
        }
        val nodes = compose.onAllNodes(hasClickAction() and unlabelled)
        // Keeps the nodes whose y is under 100 px, taken as the top bar. withIndex keeps each
        // node's place in the full list, so nodes[index] can address it.
        val top = nodes.fetchSemanticsNodes().withIndex().filter { it.value.positionInRoot.y < 100f }
        // The smallest x is the leftmost button (back) and the largest x is the rightmost (clear).
        // minBy and maxBy throw if no node lies in the band.
        val pick = if (back) top.minBy { it.value.positionInRoot.x } else top.maxBy { it.value.positionInRoot.x }
        return nodes[pick.index]
    }

    @Test
    fun siteInfoClearsOnlyThisSitesCookiesAndLinkSheetOpensAnIncognitoTab() {
        load("http://127.0.0.1/links.html")
        val cookies = CookieManager.getInstance()
        // Sets cookies for two hosts. Only the current site's cookie should be cleared.
        cookies.setCookie("http://127.0.0.1", "session=a")
        cookies.setCookie("http://other.test", "keep=b")
        compose.onNodeWithContentDescription("Site info").performClick()
        compose.waitUntil(5000) { has("Clear cookies of 127.0.0.1") }
        compose.onNodeWithText("Clear cookies of 127.0.0.1").performClick()
        // getCookie returns null once a host has no cookies left, hence orEmpty.
        compose.waitUntil(5000) { cookies.getCookie("http://127.0.0.1").orEmpty().contains("session=a").not() }
        assertTrue(cookies.getCookie("http://other.test").contains("keep=b"))
        // Opens the link sheet directly, as a long press on a link in the page would.
        state.openLinkContext(BrowserState.LinkContextMenu(active().id, "http://127.0.0.1/target.html", null, "Target"))
        compose.waitUntil(5000) { has("Open in incognito tab") }
        compose.onNodeWithText("Open in incognito tab").performClick()
        // The new tab must become the active one, be incognito and carry the link's URL.
        compose.waitUntil(5000) { active().isIncognito && active().url == "http://127.0.0.1/target.html" }
    }

    @Test
    fun allowedPermissionIsListedInSiteInfoAndRevoked() {
        load("http://127.0.0.1/map.html")
        val grants = db.permissionGrants()
        // Removes any grant from earlier runs, so the checks below can only pass after this run's
        // Allow.
        runBlocking { grants.deleteByOrigin("http://127.0.0.1/") }
        // The WebView gives the origin with a trailing "/".
        shadowOf(view()).webChromeClient.onGeolocationPermissionsShowPrompt("http://127.0.0.1/") { _, _, _ -> }
        compose.waitUntil(5000) { has("Allow") }
        compose.onNodeWithText("Allow").performClick()
        // The grant is stored under the origin with its trailing slash and the key "geolocation".
        compose.waitUntil(5000) { runBlocking { grants.lookup("http://127.0.0.1/", "geolocation") }?.granted == true }
        compose.onNodeWithContentDescription("Site info").performClick()
        compose.waitUntil(5000) { has("geolocation: allowed") }
        compose.onNodeWithText("Revoke").performClick()
        // Revoke deletes the row, so lookup then returns null.
        compose.waitUntil(5000) { runBlocking { grants.lookup("http://127.0.0.1/", "geolocation") } == null }
    }

    @Test
    fun offeredLoginIsSavedAndOfferedBackForItsOriginOnly() {
        // Installed before any use of the vault.
        FakeAndroidKeyStore.install()
        runBlocking { db.savedPasswords().clear() }
        load("https://127.0.0.1/login.html")
        // The submitted origin differs from the loaded page, and the login is stored under the
        // origin given here.
        state.onPasswordSubmit("https://login.test", "ann", "s3cret")
        compose.waitUntil(5000) { has("Save password?") }
        compose.onNodeWithText("Save").performClick()
        // lookup returns pairs. singleOrNull requires exactly one saved login, and second holds
        // its password.
        compose.waitUntil(5000) { runBlocking { PasswordVault(app).lookup("https://login.test") }.singleOrNull()?.second == "s3cret" }
        compose.waitUntil(5000) { state.passwordEvent.value == null }
        // A password field focused on another origin must raise no offer.
        state.onPasswordFocus("https://elsewhere.test")
        compose.waitUntil(5000) { state.passwordEvent.value == null }
        state.onPasswordFocus("https://login.test")
        // Focusing a field on the saved origin offers the login by its username.
        compose.waitUntil(5000) { has("ann") }
        // Lets the offer finish composing before it is clicked.
        compose.waitForIdle()
        compose.onNodeWithText("ann").performClick()
        compose.waitUntil(5000) { state.passwordEvent.value == null }
        // The form is filled by a script posted to the page's view.
        val b64 = { v: String -> android.util.Base64.encodeToString(v.toByteArray(), android.util.Base64.NO_WRAP) }
        compose.waitUntil(5000) {
            // The script is posted through the main looper, so each poll drains the looper first.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(view()).lastEvaluatedJavascript.orEmpty().let { it.contains(b64("ann")) && it.contains(b64("s3cret")) }
        }
    }

    @Test
    fun clearDataEmptiesHistoryAndVideoSpeedReachesThePage() {
        load("http://127.0.0.1/video.html")
        // A history row must exist first, otherwise an empty result after clearing would prove
        // nothing.
        compose.waitUntil(5000) { runBlocking { db.history().mostRecent() }.isNotEmpty() }
        menu("Clear browsing data")
        compose.waitUntil(5000) { has("Clear data") }
        compose.onNodeWithText("Clear data").performClick()
        compose.waitUntil(5000) { runBlocking { db.history().mostRecent() }.isEmpty() }
        menu("Video controls")
        compose.waitUntil(5000) { has("1.5x") }
        compose.onNodeWithText("1.5x").performClick()
        // The chosen speed reaches the page as JavaScript that sets playbackRate to 1.5.
        compose.waitUntil(5000) { shadowOf(view()).lastEvaluatedJavascript.orEmpty().contains("v.playbackRate=1.5") }
    }
}
