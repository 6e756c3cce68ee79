/*
 * Holds two independent pieces: a hostname test for YouTube domains, and a JavaScript program kept
 * as a Kotlin string. Nothing in the object links the two. The script installs itself once per
 * page through a window flag and injects one style element. It then runs the same skip,
 * fast-forward and removal routines from three triggers: a 100 ms interval, a MutationObserver on
 * the body for added or removed nodes, and a class-attribute observer on the player root, which is
 * retried every 200 ms until the player exists. State lives on DOM objects as expando properties,
 * so it carries across ticks but is lost if an element is replaced by a new one.
 */
package com.telsalio.idm.android.browser

/**
 * Auto-skip YouTube ads: fast-forwards a playing ad, clicks the skip
 * buttons, and sweeps "sponsored" tiles out of the page.
 *
 *  - 100 ms tick: catches the very first frame of most ads. The
 *    visibility:hidden rule blanks the player while the script
 *    seeks inside the ad's <video>.
 *  - Only tiles YouTube has already built and attached are
 *    hidden/removed; nothing is recreated.
 *
 * The ad and the real content share the same <video> element, and
 * YouTube treats `muted` as a sticky user preference. The script
 * therefore snapshots the real mute state once when an ad starts
 * (`__fameIdmPrevMuted`) and restores it when `.ad-showing` clears.
 */
object YouTubeAdKiller {

    fun isYouTube(host: String?): Boolean {
        // Null, empty and whitespace-only hosts return false before any comparison, so callers can
        // pass a missing host straight through without a separate null check. The check also lets
        // the compiler treat host as non-null on the next line, which is why lowercase() needs no
        // safe call.
        if (host.isNullOrBlank()) return false
        val h = host.lowercase()
        // The leading dot in each suffix is what stops look-alike hosts: "fakeyoutube.com" ends
        // with "youtube.com" but not with ".youtube.com", so it falls through to false. The same
        // holds for youtu.be. Exact equality covers each apex domain, which has no leading dot of
        // its own to match against the suffix.
        return h == "youtube.com" || h.endsWith(".youtube.com") ||
            h == "youtu.be" || h.endsWith(".youtu.be") ||
            h == "m.youtube.com"
    }

    /**
     * Inside the script, fastForwardAd snapshots the mute state once per ad, before the duration
     * check, so it is recorded even while duration is NaN or Infinity. With duration 15 and
     * currentTime 3 it seeks to 14.9; once under 0.2 s remain, it stops reseeking. The CSS array
     * is joined with no separator, so every selector before a rule block must end in a comma and
     * the last one must not. killSponsoredTiles marks each node it scans so that node is skipped
     * afterwards, while killAdRenderers removes matches on every pass. trimIndent only drops the
     * empty first line here.
     */
    val SCRIPT = """
(function(){
  if (window.__fameIdmYtAd) return;
  window.__fameIdmYtAd = true;

  var SKIP_SELECTORS = [
    '.ytp-ad-skip-button',
    '.ytp-skip-ad-button',
    '.ytp-ad-skip-button-modern',
    '.ytp-ad-skip-button-container button',
    '.videoAdUiSkipButton',
  ];

  function clickSkips() {
    for (var i = 0; i < SKIP_SELECTORS.length; i++) {
      var btns = document.querySelectorAll(SKIP_SELECTORS[i]);
      for (var j = 0; j < btns.length; j++) {
        try { btns[j].click(); } catch(e) {}
      }
    }
  }

  function fastForwardAd() {
    // Player marks ad with .ad-showing / .ad-interrupting on
    // the #movie_player or .html5-video-player root.
    var root = document.querySelector(
      '.html5-video-player, #movie_player');
    if (!root) return;
    var v = root.querySelector('video');
    if (!v) return;
    var inAd = root.classList.contains('ad-showing') ||
               root.classList.contains('ad-interrupting');
    if (inAd) {
      // YouTube streams the ad and the real content through the
      // SAME <video> element. If we mute here and never restore,
      // every video that has a pre-roll ad plays silent forever
      // (YouTube treats `muted` as a sticky user preference and
      // carries it into the content). So snapshot the real mute
      // state once, then undo it in the else-branch when the ad
      // clears.
      if (!v.__fameIdmAdMuted) {
        v.__fameIdmPrevMuted = v.muted === true;
        v.__fameIdmAdMuted = true;
      }
      if (!isFinite(v.duration)) return;
      try {
        v.playbackRate = 16;
        v.muted = true;
        // Seek past the end. YouTube's player advances to the
        // next item; "you've watched the ad" beacon still fires
        // because we don't block the request.
        if (v.duration - v.currentTime > 0.2) {
          v.currentTime = v.duration - 0.1;
        }
      } catch (e) {}
    } else if (v.__fameIdmAdMuted) {
      // Ad finished -> restore the pre-ad mute state so the real
      // content has sound (unless the user had genuinely muted
      // YouTube themselves before the ad).
      try { v.muted = v.__fameIdmPrevMuted; } catch (e) {}
      v.__fameIdmAdMuted = false;
    }
  }

  // Inject a stylesheet that hides residual ad UI and — most
  // importantly — blacks out the player while .ad-showing
  // is on the root. That way the user never sees a frame of
  // the ad video, just a black rectangle in the player area
  // for the fraction of a second it takes the fast-forward
  // to skip past the end. The "ad" badge, countdown chrome,
  // image overlays, and survey panels are hidden too.
  //
  // .html5-video-player.ad-showing .video-stream{
  //    visibility:hidden  → keeps layout, blanks pixels.
  // }
  var css = [
    // ----- Blank EVERY layer inside the player during an ad.
    // The old rule only hid `.video-stream` (the <video>), but
    // mobile YouTube renders the ad creative in a sibling overlay
    // `.ytp-player-content` (336x191, covers the whole player) that
    // stayed visible. Hiding all direct children of the player root
    // is class-agnostic: it blanks the video container, the ad
    // creative/`.ytp-player-content`, captions and chrome at once,
    // and auto-reverts the instant `.ad-showing`/`.ad-interrupting`
    // clears (content has neither class). The JS skip-click and
    // fast-forward still work on hidden elements.
    '#movie_player.ad-showing > *,',
    '#movie_player.ad-interrupting > *,',
    '.html5-video-player.ad-showing > *,',
    '.html5-video-player.ad-interrupting > *',
    '{ visibility: hidden !important; opacity: 0 !important; }',

    // ----- Black backdrop so it's not a flash of the page
    // behind the player.
    '#movie_player.ad-showing,',
    '#movie_player.ad-interrupting,',
    '.html5-video-player.ad-showing,',
    '.html5-video-player.ad-interrupting',
    '{ background: #000 !important; }',

    // ----- Hide all ad-chrome elements unconditionally.
    '.video-ads,',
    '.ytp-ad-module,',
    '.ytp-ad-player-overlay,',
    '.ytp-ad-overlay-container,',
    '.ytp-ad-overlay-slot,',
    '.ytp-ad-image-overlay,',
    '.ytp-ad-text,',
    '.ytp-ad-preview-container,',
    '.ytp-ad-message-container,',
    '.ytp-ad-survey,',
    '.ytp-ad-button-container,',
    '.ytp-ad-action-interstitial,',
    '.ytp-ad-progress-list,',
    '.iv-promo,',

    // ----- Hide in-feed / masthead / promoted entries.
    'ytd-display-ad-renderer,',
    'ytd-promoted-sparkles-text-search-renderer,',
    'ytd-promoted-video-renderer,',
    'ytd-compact-promoted-video-renderer,',
    'ytd-banner-promo-renderer,',
    'ytd-statement-banner-renderer,',
    'ytd-in-feed-ad-layout-renderer,',
    'ytd-ad-slot-renderer,',
    'ytd-action-companion-ad-renderer,',
    'ytd-merch-shelf-renderer,',
    'ytd-companion-slot-renderer,',

    // ----- Mobile (m.youtube.com) ad renderers. matata loads
    // m.youtube.com, whose custom elements are `ytm-`prefixed, so
    // every `ytd-` selector above matches NOTHING here. These are
    // the mobile equivalents: the companion ad below the player
    // (`ytm-companion-slot` / `ytm-companion-ad-renderer` — the
    // "Sponsored · pesapal" card), promoted feed/search tiles,
    // display ads, and promo banners.
    'ytm-companion-slot,',
    'ytm-companion-ad-renderer,',
    'ytm-promoted-video-renderer,',
    'ytm-compact-promoted-video-renderer,',
    'ytm-promoted-sparkles-text-search-renderer,',
    'ytm-promoted-sparkles-web-renderer,',
    'ytm-display-ad-renderer,',
    'ytm-ad-slot-renderer,',
    'ytm-in-feed-ad-layout-renderer,',
    'ytm-statement-banner-renderer,',
    'ytm-banner-promo-renderer,',
    'ad-slot-renderer,',

    'ytd-engagement-panel-section-list-renderer[target-id="engagement-panel-ads"],',
    // "Continue watching?" idle popup — used to inject more ads.
    'tp-yt-paper-dialog:has(yt-confirm-dialog-renderer)',
    '{ display: none !important; }',
  ].join('');
  try {
    var s = document.createElement('style');
    s.id = '__fameIdmYtAdCss';
    s.appendChild(document.createTextNode(css));
    (document.head || document.documentElement).appendChild(s);
  } catch (e) {}

  // YouTube renders sponsored content as normal-looking feed
  // tiles with a small "Sponsored" / "Promoted" badge inside.
  // CSS can't easily target them (they share classes with
  // legitimate videos) so we walk the DOM and remove any
  // renderer whose subtree text contains the badge keyword
  // or whose attributes mark it as an ad. Catches:
  //   - ytd-rich-item-renderer wrapping a promoted video
  //   - ytd-video-renderer in search results with "Ad" badge
  //   - ytd-reel-shelf-renderer in shorts shelf containing
  //     sponsor cards
  //   - [is-ad] / [ad-attribution-info] tagged elements
  //   - panel cards with "Sponsored" disclosure
  var BADGE_TEXTS = ['sponsored', 'promoted'];
  var RENDERER_TAGS = [
    'ytd-rich-item-renderer',
    'ytd-rich-section-renderer',
    'ytd-shelf-renderer',
    'ytd-video-renderer',
    'ytd-compact-video-renderer',
    'ytd-reel-item-renderer',
    'ytd-reel-shelf-renderer',
    'ytd-search-pyv-renderer',
    'yt-lockup-view-model',
    'ytd-channel-renderer',
    'ytd-engagement-panel-section-list-renderer',
    // Mobile (m.youtube.com) feed / search / related tiles —
    // badge-scanned for a "Sponsored"/"Promoted" disclosure.
    'ytm-rich-item-renderer',
    'ytm-video-with-context-renderer',
    'ytm-compact-video-renderer',
    'ytm-large-media-item-renderer',
    'ytm-reel-item-renderer',
    'ytm-search-pyv-renderer',
  ];
  function killSponsoredTiles() {
    for (var t = 0; t < RENDERER_TAGS.length; t++) {
      var nodes = document.querySelectorAll(RENDERER_TAGS[t]);
      for (var i = 0; i < nodes.length; i++) {
        var n = nodes[i];
        if (n.__fameIdmChecked) continue;
        if (n.hasAttribute('is-ad') ||
            n.hasAttribute('ad-attribution-info') ||
            n.querySelector('[is-ad], [ad-attribution-info]')) {
          n.remove();
          continue;
        }
        // Badge scan -- only look at small badge labels so
        // we don't kill a video whose title happens to
        // mention "sponsored". YouTube uses
        // <ytd-badge-supported-renderer> or
        // <yt-formatted-string class="...badge..."> for
        // the disclosure.
        var badge = n.querySelector(
          'ytd-badge-supported-renderer, ' +
          'ytm-badge-supported-renderer, badge-shape, ' +
          '.badge, .badge-style-type-ad, ' +
          '.ytd-ad-badge, .ytd-promoted-badge, ' +
          '.yt-spec-button-shape-next--button-text-content');
        if (badge) {
          var txt = (badge.textContent || '').toLowerCase().trim();
          for (var b = 0; b < BADGE_TEXTS.length; b++) {
            if (txt.indexOf(BADGE_TEXTS[b]) >= 0) {
              n.remove();
              break;
            }
          }
        }
        n.__fameIdmChecked = true;
      }
    }
  }

  // Renderers that are ALWAYS ads — remove on sight, no badge
  // check. Covers desktop (ytd-) and mobile (ytm-); matata loads
  // m.youtube.com so the ytm- entries are the ones that actually
  // fire. The CSS above already display:none's these for an
  // instant-hide; removing them from the DOM as well stops them
  // reserving layout space / reloading.
  var AD_TAGS = [
    'ytm-companion-slot',
    'ytm-companion-ad-renderer',
    'ytm-promoted-video-renderer',
    'ytm-compact-promoted-video-renderer',
    'ytm-promoted-sparkles-text-search-renderer',
    'ytm-promoted-sparkles-web-renderer',
    'ytm-display-ad-renderer',
    'ytm-ad-slot-renderer',
    'ytm-in-feed-ad-layout-renderer',
    'ytm-statement-banner-renderer',
    'ytm-banner-promo-renderer',
    'ad-slot-renderer',
    'ytd-display-ad-renderer',
    'ytd-promoted-video-renderer',
    'ytd-compact-promoted-video-renderer',
    'ytd-action-companion-ad-renderer',
    'ytd-companion-slot-renderer',
    'ytd-ad-slot-renderer',
    'ytd-promoted-sparkles-text-search-renderer',
    'ytd-in-feed-ad-layout-renderer',
  ];
  function killAdRenderers() {
    for (var t = 0; t < AD_TAGS.length; t++) {
      var nodes = document.querySelectorAll(AD_TAGS[t]);
      for (var i = 0; i < nodes.length; i++) {
        try { nodes[i].remove(); } catch (e) {}
      }
    }
  }

  // Tight 100 ms tick — catches the very first frame of an
  // ad so the visibility-hidden CSS applies before the
  // SurfaceView starts compositing the ad video. Sponsored-
  // tile sweep runs at the same cadence; both are cheap.
  setInterval(function(){
    clickSkips();
    fastForwardAd();
    killAdRenderers();
    killSponsoredTiles();
  }, 100);

  // Also do a sponsored sweep whenever the body subtree
  // changes — feed lazy-loads as you scroll, so the 100 ms
  // tick alone could let an ad render for one frame.
  try {
    new MutationObserver(function(){
      killAdRenderers();
      killSponsoredTiles();
    }).observe(
      document.body || document.documentElement,
      { subtree: true, childList: true });
  } catch (e) {}

  // Also observe player-class changes so we react the moment
  // YouTube flips .ad-showing on, not just on the next tick.
  var player = null;
  function attachObserver() {
    player = document.querySelector(
      '.html5-video-player, #movie_player');
    if (!player) return false;
    try {
      new MutationObserver(function(){
        clickSkips();
        fastForwardAd();
      }).observe(player, { attributes: true, attributeFilter: ['class'] });
    } catch (e) {}
    return true;
  }
  if (!attachObserver()) {
    // Player not yet in the DOM (typical on first load); wait
    // for it to arrive.
    var wait = setInterval(function(){
      if (attachObserver()) clearInterval(wait);
    }, 200);
  }
})();""".trimIndent()
}
