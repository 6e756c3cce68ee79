package com.telsalio.idm.android.browser

import android.content.Context
import android.webkit.CookieManager
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.ReadingListEntry

/** Expires every cookie that the browser sends to [host], for the site-info sheet's "Clear cookies". */
fun clearCookiesForHost(host: String) {
    val cm = CookieManager.getInstance()
    // Cookies are looked up per URL, and secure-only cookies come back only for https, so both
    // schemes are swept.
    for (scheme in listOf("https", "http")) {
        val url = "$scheme://$host"
        val names = cm.getCookie(url).orEmpty().split(';').map { it.substringBefore('=').trim() }.filter { it.isNotEmpty() }
        for (name in names) {
            // Written twice: once as a host-only cookie, once with Domain. Max-Age=0 expires
            // either form, but only where the cookie's path is "/".
            cm.setCookie(url, "$name=; Max-Age=0; Path=/")
            cm.setCookie(url, "$name=; Max-Age=0; Path=/; Domain=$host")
        }
    }
    // Writes the expiries to storage now rather than at the next automatic flush.
    cm.flush()
}

/** Saves [url] to the reading list, unread. */
suspend fun addToReadingList(ctx: Context, url: String, title: String) {
    // A blank title falls back to the URL.
    AppDatabase.get(ctx).readingList().upsert(ReadingListEntry(url = url, title = title.ifBlank { url }))
}
