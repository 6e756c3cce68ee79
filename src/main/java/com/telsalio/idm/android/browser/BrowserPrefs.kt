/*
 * Wraps the browserData preferences store as one Flow and one suspend setter per browser setting.
 * Each flow maps the store's whole data stream to a single key and substitutes a default when that
 * key is absent. A value shows up on the matching flow once its setter's edit completes. The
 * setters share no state beyond the store and can be called in any order.
 */
package com.telsalio.idm.android.browser

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class BrowserPrefs(private val context: Context) {
    /**
     * These strings are the names the values are stored under. Renaming one orphans the saved
     * value, which then reads as its default below.
     */
    private val homeUrlKey = stringPreferencesKey("home_url")
    private val searchEngineKey = stringPreferencesKey("search_engine")
    private val javascriptKey = booleanPreferencesKey("javascript")
    private val desktopUaKey = booleanPreferencesKey("desktop_ua")
    private val blockPopupsKey = booleanPreferencesKey("block_popups")
    private val adBlockKey = booleanPreferencesKey("ad_block")
    private val readerKey = booleanPreferencesKey("reader_default")
    private val forceDarkKey = booleanPreferencesKey("force_dark")
    private val httpsOnlyKey = booleanPreferencesKey("https_only")
    private val dntKey = booleanPreferencesKey("dnt")
    private val gpcKey = booleanPreferencesKey("gpc")

    /**
     * When no home URL has been saved, TabModel.ABOUT_HOME is used.
     */
    val homeUrl: Flow<String> = context.browserData.data.map { it[homeUrlKey] ?: TabModel.ABOUT_HOME }
    /**
     * The engine is stored by enum name. valueOf throws on an unknown name, for example an engine
     * no longer in the enum, and runCatching turns that into Google.
     */
    val searchEngine: Flow<SearchEngine> = context.browserData.data.map { s ->
        runCatching { SearchEngine.valueOf(s[searchEngineKey] ?: "Google") }.getOrDefault(SearchEngine.Google)
    }
    /**
     * JavaScript, popup blocking and ad blocking default to on when unset; every other toggle
     * defaults to off.
     */
    val javascript: Flow<Boolean> = context.browserData.data.map { it[javascriptKey] ?: true }
    val desktopUa: Flow<Boolean> = context.browserData.data.map { it[desktopUaKey] ?: false }
    val blockPopups: Flow<Boolean> = context.browserData.data.map { it[blockPopupsKey] ?: true }
    val adBlock: Flow<Boolean> = context.browserData.data.map { it[adBlockKey] ?: true }
    val readerDefault: Flow<Boolean> = context.browserData.data.map { it[readerKey] ?: false }
    val forceDark: Flow<Boolean> = context.browserData.data.map { it[forceDarkKey] ?: false }
    val httpsOnly: Flow<Boolean> = context.browserData.data.map { it[httpsOnlyKey] ?: false }
    val dnt: Flow<Boolean> = context.browserData.data.map { it[dntKey] ?: false }
    val gpc: Flow<Boolean> = context.browserData.data.map { it[gpcKey] ?: false }

    suspend fun setHomeUrl(v: String) {
        context.browserData.edit { it[homeUrlKey] = v }
    }

    suspend fun setSearchEngine(e: SearchEngine) {
        // Stores the enum's name so the searchEngine flow can parse it back with valueOf.
        context.browserData.edit { it[searchEngineKey] = e.name }
    }

    suspend fun setJavascript(v: Boolean) {
        // Each setter runs one edit transaction on a single key and suspends until the write
        // finishes.
        context.browserData.edit { it[javascriptKey] = v }
    }

    suspend fun setDesktopUa(v: Boolean) {
        context.browserData.edit { it[desktopUaKey] = v }
    }

    suspend fun setBlockPopups(v: Boolean) {
        context.browserData.edit { it[blockPopupsKey] = v }
    }

    suspend fun setAdBlock(v: Boolean) {
        context.browserData.edit { it[adBlockKey] = v }
    }

    suspend fun setReaderDefault(v: Boolean) {
        context.browserData.edit { it[readerKey] = v }
    }

    suspend fun setForceDark(v: Boolean) {
        context.browserData.edit { it[forceDarkKey] = v }
    }

    suspend fun setHttpsOnly(v: Boolean) {
        context.browserData.edit { it[httpsOnlyKey] = v }
    }

    suspend fun setDnt(v: Boolean) {
        context.browserData.edit { it[dntKey] = v }
    }

    suspend fun setGpc(v: Boolean) {
        context.browserData.edit { it[gpcKey] = v }
    }
}
