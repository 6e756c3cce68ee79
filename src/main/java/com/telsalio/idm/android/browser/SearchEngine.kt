/*
 * Maps each built-in search engine to a display name and a URL prefix that ends where the query
 * goes; searchUrl builds a search link by appending the form-encoded query, and the companion's
 * defaults picks out the general-purpose entries.
 */
package com.telsalio.idm.android.browser

import java.net.URLEncoder

/**
 * Built-in search engines. URL templates end where the query goes;
 * the query is appended after `URLEncoder.encode(q)`.
 */
enum class SearchEngine(val display: String, val urlTemplate: String) {
    // Search — general-purpose
    DuckDuckGo("DuckDuckGo", "https://duckduckgo.com/?q="),
    Google("Google", "https://www.google.com/search?q="),
    Bing("Bing", "https://www.bing.com/search?q="),
    Brave("Brave", "https://search.brave.com/search?q="),
    Ecosia("Ecosia", "https://www.ecosia.org/search?q="),
    // Search — specialty / vertical
    YouTube("YouTube", "https://www.youtube.com/results?search_query="),
    Wikipedia("Wikipedia", "https://en.wikipedia.org/wiki/Special:Search?search="),
    GitHub("GitHub", "https://github.com/search?q="),
    StackOverflow("StackOverflow", "https://stackoverflow.com/search?q="),
    Reddit("Reddit", "https://www.reddit.com/search/?q="),
    Yelp("Yelp", "https://www.yelp.com/search?find_desc="),
    IMDb("IMDb", "https://www.imdb.com/find?q="),
    X("X", "https://x.com/search?q="),
    TikTok("TikTok", "https://www.tiktok.com/search?q="),
    Amazon("Amazon", "https://www.amazon.com/s?k="),
    Ebay("eBay", "https://www.ebay.com/sch/i.html?_nkw="),
    /**
     * Unlike the other prefixes, this one ends in a path segment rather than a query parameter, so
     * the encoded query becomes part of the path.
     */
    GoogleMaps("Maps", "https://www.google.com/maps/search/"),
    GoogleTranslate("Translate", "https://translate.google.com/?text=");

    fun searchUrl(query: String): String =
        urlTemplate + URLEncoder.encode(query, "UTF-8")

    companion object {
        /** Curated subset of general-purpose engines. */
        val defaults = listOf(DuckDuckGo, Google, Bing, Brave, Ecosia)
    }
}
