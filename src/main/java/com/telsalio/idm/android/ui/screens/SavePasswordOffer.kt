package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.browser.BrowserState
import com.telsalio.idm.android.browser.PasswordVault

/**
 * Stores the offered credentials keyed by origin; nothing here asks the user first.
 */
private suspend fun savePasswordOffer(vault: PasswordVault, e: BrowserState.PasswordEvent.OfferSave) =
    vault.save(e.origin, e.username, e.password)
