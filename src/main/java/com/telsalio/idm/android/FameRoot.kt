/*
 * Hosts every top-level screen in a modal navigation drawer and switches between them on one
 * remembered Tab value. The drawer lists SCREENS in order, labels each through Tab.label() and
 * writes the tapped entry into that value; each screen leaves through a callback that writes it
 * too. A non-null sharedUrl selects Add on first composition and again whenever it changes, and
 * AddScreen receives it as its initial URL. Links from Settings, the reading list and Sponsor go
 * through BrowserState into a new browser tab, and Logs returns to the screen stored before it
 * opened.
 */
package com.telsalio.idm.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.browser.BrowserState
import com.telsalio.idm.android.ui.screens.AddScreen
import com.telsalio.idm.android.ui.screens.BrowserScreen
import com.telsalio.idm.android.ui.screens.CustomEnginesScreen
import com.telsalio.idm.android.ui.screens.PasswordManagerScreen
import com.telsalio.idm.android.ui.screens.ReadingListScreen
import com.telsalio.idm.android.ui.screens.SponsorScreen
import com.telsalio.idm.android.ui.screens.DownloadsScreen
import com.telsalio.idm.android.ui.screens.LogsScreen
import com.telsalio.idm.android.ui.screens.SettingsScreen
import kotlinx.coroutines.launch

/** The Tab entries that have a screen, in the drawer's order. */
private val SCREENS = listOf(
    Tab.Downloads, Tab.Browser, Tab.Add, Tab.ReadingList, Tab.PasswordManager, Tab.CustomEngines, Tab.Settings, Tab.Logs, Tab.Sponsor,
)

/**
 * Downloads, Add and Settings come from string resources and the other listed tabs use fixed
 * English text. Any Tab not named falls back to its enum constant's name, so Tab.Sponsor shows
 * "Sponsor".
 */
@Composable
private fun Tab.label(): String = when (this) {
    Tab.Downloads -> stringResource(R.string.nav_downloads)
    Tab.Add -> stringResource(R.string.nav_add)
    Tab.Settings -> stringResource(R.string.nav_settings)
    Tab.Logs -> "Logs"
    Tab.Browser -> "Browser"
    Tab.PasswordManager -> "Passwords"
    Tab.ReadingList -> "Reading list"
    Tab.CustomEngines -> "Search engines"
    else -> name
}

/**
 * The app's root: a navigation drawer over the Tab entries, each showing its screen; it opens on
 * Downloads. [sharedUrl] is a link shared to the app or opened with it: it opens the Add screen.
 */
@Composable
fun FameRoot(sharedUrl: String?) {
    // The remember has no key, so this first choice is made only once; the effect below picks up
    // later changes of sharedUrl.
    var tab by remember { mutableStateOf(if (sharedUrl != null) Tab.Add else Tab.Downloads) }
    // The screen that Logs' back returns to.
    var beforeLogs by remember { mutableStateOf(Tab.Downloads) }
    // Restarts whenever sharedUrl changes. A new shared link switches back to Add even while
    // another screen is showing, and a change to null leaves the current screen as it is.
    LaunchedEffect(sharedUrl) { if (sharedUrl != null) tab = Tab.Add }
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // drawer.open() suspends while the drawer animates, so it runs in a scope tied to this
    // composition.
    val openMenu: () -> Unit = { scope.launch { drawer.open() } }
    val ctx = LocalContext.current
    // Screens that open a link hand it here: it opens in a new tab of the browser.
    val openInBrowser: (String) -> Unit = { url -> BrowserState.get(ctx).openInNewTab(url); tab = Tab.Browser }
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet(Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
                // An item is highlighted when it matches the current tab; a tap switches the
                // screen first and then animates the drawer shut.
                for (t in SCREENS) {
                    NavigationDrawerItem(
                        label = { Text(t.label()) },
                        selected = t == tab,
                        onClick = { tab = t; scope.launch { drawer.close() } },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
        },
    ) {
        when (tab) {
            // Only this screen stores a return target before opening Logs; tab is Downloads at
            // that moment.
            Tab.Downloads -> DownloadsScreen(onOpenLogs = { beforeLogs = tab; tab = Tab.Logs }, onOpenMenu = openMenu)
            // Closing Add always lands on Downloads, whichever screen was showing before the
            // shared link arrived.
            Tab.Add -> AddScreen(initialUrl = sharedUrl, onClose = { tab = Tab.Downloads }, onOpenMenu = openMenu)
            Tab.Settings -> SettingsScreen(onOpenMenu = openMenu, onOpenLink = openInBrowser)
            Tab.Browser -> BrowserScreen(onOpenSettings = { tab = Tab.Settings })
            Tab.PasswordManager -> PasswordManagerScreen(onOpenMenu = openMenu)
            Tab.ReadingList -> ReadingListScreen(onOpen = openInBrowser, onOpenMenu = openMenu)
            Tab.CustomEngines -> CustomEnginesScreen(onOpenMenu = openMenu)
            Tab.Sponsor -> SponsorScreen(onOpen = openInBrowser, onOpenMenu = openMenu)
            // When Logs is picked from the drawer, beforeLogs keeps whatever was stored last
            // (Downloads at first), so back returns there rather than to the screen the drawer was
            // opened from.
            Tab.Logs -> LogsScreen(onBack = { tab = beforeLogs })
        }
    }
}
