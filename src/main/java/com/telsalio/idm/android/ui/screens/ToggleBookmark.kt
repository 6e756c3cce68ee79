package com.telsalio.idm.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telsalio.idm.android.browser.TabModel
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.BookmarkEntry

private suspend fun toggleBookmark(
    ctx: Context,
    active: TabModel,
    bookmarked: MutableState<Boolean>,
) {
    val dao = AppDatabase.get(ctx).bookmarks()
    // The current flag decides the action, so it must reflect storage before calling.
    if (bookmarked.value) dao.removeByUrl(active.url)
    else dao.upsert(BookmarkEntry(url = active.url, title = active.title))
    // Flipped only after the database call returns; if it throws, the flag stays unchanged.
    bookmarked.value = !bookmarked.value
}
