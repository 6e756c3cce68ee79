package com.telsalio.idm.android.ui.screens

import androidx.compose.runtime.State

import com.telsalio.idm.android.browser.BrowserPrefs

/**
 * Writes the inverse of the current value; the state itself updates only through prefs.
 */
private suspend fun toggleDesktopUa(
    prefs: BrowserPrefs,
    desktopUa: State<Boolean>,
) = prefs.setDesktopUa(!desktopUa.value)
