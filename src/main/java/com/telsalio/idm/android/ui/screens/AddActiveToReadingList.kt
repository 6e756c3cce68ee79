package com.telsalio.idm.android.ui.screens

import android.content.Context

import com.telsalio.idm.android.browser.addToReadingList
import com.telsalio.idm.android.browser.TabModel

private suspend fun addActiveToReadingList(
    ctx: Context,
    active: TabModel,
) {
    // Uses the tab's current URL and title, whatever they are at call time.
    addToReadingList(ctx, active.url, active.title)
}
