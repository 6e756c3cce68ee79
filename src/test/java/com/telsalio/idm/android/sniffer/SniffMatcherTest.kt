/*
 * Checks how SniffMatcher.match sorts URLs by host, file extension, trailing slash and scheme.
 * matchUrl returns the URL itself for a direct media link and null for a plain article page.
 */
package com.telsalio.idm.android.sniffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SniffMatcherTest {
    @Test
    fun kindsAndNonHttp() {
        assertEquals(SniffMatcher.Kind.STREAMING, SniffMatcher.match("https://m.youtube.com/watch?v=x")?.kind)
        // The extension matches despite upper case and a query string.
        assertEquals(SniffMatcher.Kind.DIRECT_MEDIA, SniffMatcher.match("http://127.0.0.1/v/clip.MP4?t=1")?.kind)
        // A path ending in a slash is classed as an index page.
        assertEquals(SniffMatcher.Kind.INDEX_PAGE, SniffMatcher.match("http://127.0.0.1/pub/files/")?.kind)
        assertEquals(SniffMatcher.Kind.GENERIC_PAGE, SniffMatcher.match("http://127.0.0.1/article.html")?.kind)
        // A non-http scheme and about:blank both give null.
        assertNull(SniffMatcher.match("fame://home"))
        assertNull(SniffMatcher.match("about:blank"))
        assertEquals("http://127.0.0.1/a.mp3", SniffMatcher.matchUrl("http://127.0.0.1/a.mp3"))
        assertNull(SniffMatcher.matchUrl("http://127.0.0.1/article.html"))
    }
}
