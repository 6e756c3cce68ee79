package com.telsalio.idm.android.browser

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import com.telsalio.idm.android.logs.LogRing
import java.io.ByteArrayInputStream
import java.io.File

object AdBlocker {

  /**
   * Replaced as a whole set, never mutated, so readers on other threads see either the old set or
   * the fully loaded one.
   */
  @Volatile
  private var blockedHosts: Set<String> = emptySet()

  /** Master toggle, flipped via [setEnabled]. */
  @Volatile
  private var enabled: Boolean = true

  /**
   * Hosts of known popup-ad networks; a URL on one of these hosts or on a
   * subdomain of one is treated as a popup-ad URL.
   */
  private val POPUP_AD_HOSTS: Set<String> = setOf(
    "popads.net", "popcash.net", "popmyads.com", "propellerads.com", "propeller-tracking.com", "propellertrack.com",
    "adcash.com", "exoclick.com", "exosrv.com", "trafficjunky.com", "trafficjunky.net", "ero-advertising.com",
    "juicyads.com", "plugrush.com", "ad-maven.com", "hilltopads.com",
    "ad-up.com", "clkrev.com", "clickadu.com",
    "adsterra.com", "adskeeper.com",
    "clkmon.com", "clkck.com", "clickky.biz",
    "clicksgear.com", "liveindex.org", "liveindex.club", "liveindex.io", "go.deliverydirector.com", "go.cinemaprime.com",
    "tracktechnogy.com", "trackmytraffic.biz",
    "monetag.com",
    "advertica.com", "doubleclick.click", "directlink.click", "ningalu.com", "vidnow.com", "smartadnetwork.com",
    "go.movieshd.com", "go.bestclick.click", "liveadexchanger.com", "nectsideaments.com", "chatmate.tv",
    "lizalive.com", "voluum.com", "track.voluumtrk.com", "adsrv.org", "adsrvr.org",
    "popads.click", "trafficfactory.biz", "porngo.com", "popcash.click",
    "go-mpulse.net", "wootly.ch", "crn77.com", "refpa31380.com", "1xbet.co.ke", "1xbet.ng", "melbet.com", "1win.bet",
    "pavanescrambos.shop", "coolcestas.shop", "nexlumoooo.info", "powdrycycas.qpon",
  )

  /**
   * URL tokens that, when present, indicate a pop-up / click-under ad URL.
   * These are checked by [isPopupAdUrl].
   */
  private val POPUP_AD_TRACKER_PARAMS: List<String> = listOf(
    "utm_medium=adcash", "utm_source=voluum", "utm_source=adcash", "utm_medium=voluum",
    "utm_source=propeller", "utm_source=popads", "utm_source=clickadu", "utm_source=adsterra",
    "clickunder", "popunder", "pop-under", "click-under", "clickjack", "pop_under", "click_under",
    "ssp=", "&ban=", "&advertiser=", "bonus/rules/slot",
  )

  /**
   * Top-level domains treated as popup-ad networks. Any URL whose TLD is in
   * this set is treated as a popup-ad URL, regardless of host.
   */
  private val POPUP_AD_TLDS: Set<String> = setOf(
    "qpon",
  )

  /**
   * Suspect TLDs. Treated as a hint when combined with the repeated-character
   * regex below.
   */
  private val SUSPECT_TLDS: Set<String> = setOf(
    "shop", "click", "live", "top", "buzz", "icu", "monster", "lat", "cyou", "pics", "uno",
  )

  /**
   * Domain heuristic: four or more identical consecutive characters
   * (e.g. nexlumoooo).
   */
  private val REPEATED_CHARS_RE = Regex("(.)\\1{3,}")

  /** URL-path patterns that identify ad / tracker resources. */
  private val URL_PATTERNS: Array<String> = arrayOf(
    "/ads/", "/ad/iframe", "/adserver/", "/adservices/", "/adframe", "/adsync",
    "/adcall", "/advert", "/advertis", "/adunit", "/adview", "/ad_track", "/ad-track",
    "/banner_ads", "/banners/ad", "/sponsorad", "/googleads", "googlesyndication",
    "doubleclick", "/gampad/", "/pagead/", "googletagmanager", "googletagservices",
    "/g.doubleclick", "/serving-sys",
    "/track/pixel", "/pixel.gif", "/pixel.png", "/pixel.json",
    "/beacon?", "/beacon.gif", "/beacon.js", "/log?event=ad",
    "/analytics.js",
    "/affiliate/", "/affiliates/click",
    "/popunder", "/popup-ad", "/popad", "/_/scs/ads",
    "/click?ad=", "?ad_id=",
  )

  /**
   * Loads the bundled host list plus an optional extra list from the app's
   * files directory on a background thread. Skipped once hosts are loaded.
   */
  fun init(context: Context) {
    // The application context is held by the background thread, so the caller's Activity context
    // is not retained.
    val appContext = context.applicationContext
    // An empty set means nothing has loaded yet. A failed load, or lists with no usable lines,
    // leave it empty, so a later call tries again.
    if (blockedHosts.isNotEmpty()) return
    Thread(
      {
        // Any I/O error, including a missing bundled asset, is logged and leaves the previous host
        // set in place.
        runCatching {
          val set = mutableSetOf<String>()
          appContext.assets.open("adblock-hosts.txt").bufferedReader().useLines { lines ->
            lines.forEach { add(set, it) }
          }
          // Hosts from the extra file are merged with the bundled ones, and duplicates collapse in
          // the set.
          val extra = File(appContext.filesDir, "adblock-hosts-extra.txt")
          if (extra.exists()) {
            extra.bufferedReader().useLines { lines ->
              lines.forEach { add(set, it) }
            }
          }
          // Published only after both files are read. Until then shouldBlock matches URL patterns
          // only.
          blockedHosts = set
          LogRing.i("FameIdm.AdBlock", "loaded ${set.size} hosts")
        }.onFailure { e -> LogRing.w("FameIdm.AdBlock", "load failed", e) }
      },
      "adblock-init",
    ).start()
  }

  private fun add(into: MutableSet<String>, raw: String) {
    val s = raw.substringBefore('#').trim().lowercase()
    if (s.isBlank()) return
    // Keeps the last space- or tab-separated field, dropping the address column of hosts-file
    // entries.
    val token = s.substringAfterLast(' ').substringAfterLast('\t').trim()
    // Entries starting with '.' or '/' are skipped because they cannot match a bare host name.
    if (token.isBlank() || token.startsWith('.') || token.startsWith('/')) return
    into += token
  }

  fun setEnabled(on: Boolean) {
    enabled = on
  }

  fun isEnabled(): Boolean = enabled

  /** Returns true when the URL is on a known popup-ad network. Cheap host + TLD + ad-token check. */
  fun isPopupAdUrl(rawUrl: String): Boolean {
    if (!enabled) return false
    // An unparseable URL or one without a host leaves host null, so only the token check below can
    // match it.
    val host = try { Uri.parse(rawUrl).host?.lowercase() } catch (_: Throwable) { null }
    if (host != null) {
      var h: String? = host
      // Walks up parent domains. For "a.b.popads.net" it checks "a.b.popads.net", then
      // "b.popads.net", then "popads.net". It stops before the bare TLD, which has no dot.
      while (h != null && h.contains('.')) {
        if (h in POPUP_AD_HOSTS) return true
        h = h.substringAfter('.')
      }
      // TLD-only match (e.g. *.qpon).
      val tld = host.substringAfterLast('.', "")
      if (tld in POPUP_AD_TLDS) return true
    }
    // URL-token match: catch pop-under for non-listed hosts when the URL
    // itself contains a known ad/click-under token.
    val lower = rawUrl.lowercase()
    // Matched against the whole lowercased URL, including path and query, so a token such as
    // "ssp=" can match anywhere in the URL.
    for (token in POPUP_AD_TRACKER_PARAMS) {
      if (lower.contains(token)) return true
    }
    // Domain heuristics: suspect TLD + repeated-character regex.
    if (host != null && host.substringAfterLast('.', "") in SUSPECT_TLDS) {
      // Both conditions are required. A suspect TLD alone, or repeated characters alone, do not
      // flag the URL.
      if (REPEATED_CHARS_RE.containsMatchIn(host)) return true
    }
    return false
  }

  /** Returns an empty 204 if the URL matches a block rule, null otherwise. */
  fun shouldBlock(rawUrl: String): WebResourceResponse? {
    // When disabled, every request is let through, including URL-pattern matches.
    if (!enabled) return null
    val host = try { Uri.parse(rawUrl).host?.lowercase() } catch (_: Throwable) { null }
    if (host != null) {
      var h: String? = host
      // Uses the same parent-domain walk as isPopupAdUrl, so listing "example.com" also blocks
      // every subdomain of it.
      while (h != null && h.contains('.')) {
        if (h in blockedHosts) return EMPTY_204
        h = h.substringAfter('.')
      }
    }
    val lower = rawUrl.lowercase()
    // Substring match on the full URL, so a pattern such as "doubleclick" also hits hosts and
    // query values.
    for (p in URL_PATTERNS) {
      if (p in lower) return EMPTY_204
    }
    return null
  }

  /**
   * Built on first use and then reused for every blocked request. The CORS headers let
   * cross-origin fetches see the empty reply instead of a network error.
   */
  private val EMPTY_204: WebResourceResponse by lazy {
    // Empty body + 204 No Content.
    WebResourceResponse(
      "text/plain",
      "utf-8",
      /* statusCode */ 204,
      /* reasonPhrase */ "No Content",
      /* headers */ mapOf(
        "Access-Control-Allow-Origin" to "*",
        "Access-Control-Allow-Credentials" to "true",
      ),
      /* data */ ByteArrayInputStream(ByteArray(0)),
    )
  }

  /**
   * CSS rules that hide common ad containers, collapsed to a single line.
   * Injected into pages by [COSMETIC_INJECT_JS].
   */
  val COSMETIC_CSS: String = """
    [id^="ad-"], [id^="ads-"], [id^="ad_"], [id^="ads_"],
    [id*="-ads-"], [id*="_ads_"], [id$="-ad"], [id$="-ads"],
    [class^="ad-"], [class^="ads-"], [class*=" ad-"], [class*=" ads-"],
    [class*="-ad-"], [class*="-ads-"], [class*=" ad "], [class$=" ad"],
    [class*="banner-ad"], [class*="ad-banner"],
    [class*="advert"], [id*="advert"],
    [class*="sponsored"], [id*="sponsored"],
    [class*="promoted"], [id*="promoted"],
    [class*="adsbygoogle"], ins.adsbygoogle,
    iframe[src*="googlesyndication"],
    iframe[src*="doubleclick.net"],
    iframe[src*="ad.doubleclick"],
    iframe[src*="googletagservices"],
    iframe[src*="amazon-adsystem"],
    iframe[src*="criteo"],
    iframe[src*="taboola"],
    iframe[src*="outbrain"],
    iframe[src*="adnxs"],
    iframe[src*="pubmatic"],
    iframe[src*="rubiconproject"],
    iframe[src*="openx"],
    iframe[src*="3lift"],
    iframe[id^="google_ads_iframe"],
    iframe[id*="ad_iframe"],
    div[data-ad], div[data-ads], div[data-ad-slot],
    div[data-google-query-id],
    div[aria-label="advertisement" i],
    div[aria-label="sponsored" i],
    .taboola, .OUTBRAIN, .trc_rbox, .ob-widget,
    .sponsored-post, .sponsoredpost, .promoted-content,
    a[href*="utm_medium=affiliate"]
    { display: none !important; visibility: hidden !important;
      height: 0 !important; min-height: 0 !important;
      max-height: 0 !important; opacity: 0 !important;
      pointer-events: none !important; }
  """.trimIndent().replace(Regex("\\s+"), " ")

  /**
   * Script that adds a <style> tag containing [COSMETIC_CSS] once per page.
   * Does nothing on YouTube hosts.
   */
  val COSMETIC_INJECT_JS: String = """
        (function(){
          if (window.__fameIdmAdHideInstalled) return;
          window.__fameIdmAdHideInstalled = true;
          var h = location.hostname.toLowerCase();
          if (h === 'youtube.com' || h.indexOf('.youtube.com') >= 0 ||
              h === 'youtu.be' || h.indexOf('.youtu.be') >= 0) return;
          try {
            var css = '${COSMETIC_CSS.replace("'", "\\'")}';
            var s = document.createElement('style');
            s.id = '__fameIdmAdHideCss';
            s.appendChild(document.createTextNode(css));
            (document.head || document.documentElement).appendChild(s);
          } catch (_) {}
        })();
    """.trimIndent()
}
