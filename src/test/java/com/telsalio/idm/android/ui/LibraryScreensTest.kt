/*
 * Covers the drawer's library screens: passwords, reading list, search engines and sponsor. Each
 * test opens its screen from the drawer through open. Data is seeded straight into the database or
 * the password vault, and the results of on-screen actions are read back from the same stores or
 * from the browser's live state. The search engine test moves on to the browser and submits text
 * through the address bar, draining the main looper until the WebView's shadow records the load.
 */
package com.telsalio.idm.android.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.BuildConfig
import com.telsalio.idm.android.MainActivity
import com.telsalio.idm.android.browser.Autocomplete
import com.telsalio.idm.android.browser.BrowserPrefs
import com.telsalio.idm.android.browser.BrowserState
import com.telsalio.idm.android.browser.FakeAndroidKeyStore
import com.telsalio.idm.android.browser.PasswordVault
import com.telsalio.idm.android.browser.SearchEngine
import com.telsalio.idm.android.settings.SettingsStore
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.ReadingListEntry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppDatabase.get(app)

    @Before fun start() = runBlocking {
        SettingsStore(app).setOnboardingDone(true)
        // The drawer button appearing shows the main UI is ready.
        compose.waitUntil(5000) { has("Open menu", description = true) }
    }

    /** The address bar hands a submitted address on through the main thread's queue: run it. */
    private fun idled(): Boolean { shadowOf(Looper.getMainLooper()).idle(); return true }

    private fun has(text: String, description: Boolean = false) = runCatching {
        if (description) compose.onNodeWithContentDescription(text).assertExists() else compose.onNodeWithText(text, substring = true).assertExists()
    }.isSuccess

    /**
     * Opens the drawer and scrolls to the entry, since lower entries may start off screen.
     */
    private fun open(screen: String) {
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.waitUntil(5000) { has(screen) }
        compose.onNodeWithText(screen).performScrollTo().performClick()
    }

    @Test
    fun savedLoginIsListedShownAndDeleted() {
        FakeAndroidKeyStore.install()
        // Clears the saved logins and stores one login through the vault.
        runBlocking { db.savedPasswords().clear(); PasswordVault(app).save("https://shop.test", "bob", "pa55") }
        open("Passwords")
        compose.waitUntil(5000) { has("https://shop.test") && has("bob") }
        // After "Show" is clicked, the password text must appear.
        compose.onNodeWithText("Show").performClick()
        compose.waitUntil(5000) { has("pa55") }
        compose.onNodeWithContentDescription("Delete").performClick()
        // Deleting must remove both the database row and the row on screen.
        compose.waitUntil(5000) { runBlocking { db.savedPasswords().byOrigin("https://shop.test") }.isEmpty() && !has("bob") }
    }

    @Test
    fun readingEntryMarkedReadLeavesTheUnreadPart() {
        runBlocking {
            // Deletes every entry from the flow's first emission, leaving only the one added next.
            db.readingList().observeAll().first().forEach { db.readingList().deleteById(it.id) }
            db.readingList().upsert(ReadingListEntry(url = "http://127.0.0.1/read-me.html", title = "Read me"))
        }
        open("Reading list")
        // The entry's line joins the read status and the URL.
        compose.waitUntil(5000) { has("Unread · http://127.0.0.1/read-me.html") }
        compose.onNodeWithText("Mark read").performClick()
        // After "Mark read" the entry must no longer be among the unread entries.
        compose.waitUntil(5000) { runBlocking { db.readingList().observeUnread().first() }.none { it.title == "Read me" } }
        // The entry stays listed as read and now offers the reverse toggle.
        compose.waitUntil(5000) { has("Read · http://127.0.0.1/read-me.html") && has("Mark unread") }
    }

    @Test
    fun customEngineKeywordSearchesWithItsTemplateAndAnUnknownOneWithTheDefault() {
        // Points suggestion requests at a closed local port.
        Autocomplete.ddgEndpoint = "http://127.0.0.1:9/ac?q="
        // Removes custom engines and sets DuckDuckGo as the default, the engine the second case
        // falls back to.
        runBlocking { db.customEngines().snapshot().forEach { db.customEngines().deleteById(it.id) }; BrowserPrefs(app).setSearchEngine(SearchEngine.DuckDuckGo) }
        open("Search engines")
        compose.waitUntil(5000) { has("Add engine") }
        // The form fields are found by their label text.
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Local")
        compose.onNode(hasSetTextAction() and hasText("Keyword")).performTextInput("kw")
        compose.onNode(hasSetTextAction() and hasText("URL template", substring = true)).performTextInput("http://127.0.0.1/find?q=")
        compose.onNodeWithText("Add engine").performClick()
        compose.waitUntil(5000) { runBlocking { db.customEngines().byKeyword("kw") } != null }
        open("Browser")
        compose.waitUntil(10_000) { has("Menu", description = true) }
        val state = BrowserState.peek()!!
        // Resolves the active tab's WebView anew on each call.
        val view = { state.getActive()!!.let { state.tabPool!!.viewFor(it.id, it.isIncognito, true, false) } }
        // "kw" is the added keyword, so the rest, "red fox", goes into its template with the space
        // as "+". The unknown word "zz" leaves the whole text to the default engine.
        for ((typed, expected) in listOf("kw red fox" to "http://127.0.0.1/find?q=red+fox", "zz red fox" to SearchEngine.DuckDuckGo.searchUrl("zz red fox"))) {
            compose.onNode(hasSetTextAction()).performTextReplacement(typed)
            compose.onNode(hasSetTextAction()).performImeAction()
            compose.waitUntil(5000) { idled() && shadowOf(view()).lastLoadedUrl == expected }
        }
    }

    @Test
    fun sponsorShowsTheVersionAndOpensTheWebsite() {
        // The Website button is expected to open the address in this property. finally clears it
        // so other tests do not see it.
        System.setProperty("fame.website", "http://127.0.0.1/site.html")
        try {
            open("Sponsor")
            compose.waitUntil(5000) { has("Version ${BuildConfig.VERSION_NAME}") }
            compose.onNodeWithText("Website").performClick()
            // Safe calls keep the poll from throwing before any browser state or tab exists.
            compose.waitUntil(5000) { BrowserState.peek()?.getActive()?.url == "http://127.0.0.1/site.html" }
        } finally {
            System.clearProperty("fame.website")
        }
    }
}
