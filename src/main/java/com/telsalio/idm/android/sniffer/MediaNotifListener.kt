package com.telsalio.idm.android.sniffer

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.telsalio.idm.android.logs.LogRing

/**
 * Notification listener that watches the active MediaSessions of known media
 * apps. When a watched session is playing, its [MediaMetadata] is searched for
 * a media URL, and the pill is surfaced via [OverlayService].
 *
 * The `onNotificationPosted` override below is a secondary capture path: it
 * looks at the session metadata, the notification text, the notification
 * actions' intents and, for the YouTube family, a rebuilt video URL or a
 * title search.
 */
class MediaNotifListener : NotificationListenerService() {

  /** Last URL dispatched per package, so the same URL is not shown twice. */
  private val lastDispatched = mutableMapOf<String, String>()

  private var sessionsListener: MediaSessionManager.OnActiveSessionsChangedListener? = null
  private val watched = mutableMapOf<MediaSession.Token, Pair<MediaController, MediaController.Callback>>()

  override fun onListenerConnected() {
    LogRing.i(TAG, "notification listener connected")
    val msm = getSystemService(MEDIA_SESSION_SERVICE) as? MediaSessionManager ?: return
    val component = ComponentName(this, MediaNotifListener::class.java)

    val listener = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
      onSessionsChanged(controllers?.toList().orEmpty())
    }
    sessionsListener = listener

    // Snapshot + subscribe. The snapshot covers apps already playing when the
    // listener connects; the listener covers future plays.
    try {
      // Subscribing before the snapshot lets a session that starts between the two calls still
      // reach onSessionsChanged. A session seen twice only triggers another handleSession.
      msm.addOnActiveSessionsChangedListener(listener, component)
      // This runs only if the subscribe call did not throw. On failure the listener is still
      // stored in sessionsListener, so disconnect still tries to remove it.
      onSessionsChanged(msm.getActiveSessions(component).toList())
    } catch (th: Throwable) {
      LogRing.w(TAG, "addOnActiveSessionsChangedListener failed", th)
    }
  }

  override fun onListenerDisconnected() {
    LogRing.i(TAG, "notification listener disconnected")
    // Drop all state so the next onListenerConnected() re-registers cleanly.
    lastDispatched.clear()
    val msm = getSystemService(MEDIA_SESSION_SERVICE) as? MediaSessionManager
    // The removal is wrapped in runCatching because the listener may never have been registered if
    // subscribing failed.
    sessionsListener?.let { runCatching { msm?.removeOnActiveSessionsChangedListener(it) } }
    sessionsListener = null
    watched.values.forEach { (c, cb) -> runCatching { c.unregisterCallback(cb) } }
    watched.clear()
  }

  private fun onSessionsChanged(controllers: List<MediaController>) {
    // Drop callbacks for sessions that are gone.
    val alive = controllers.map { it.sessionToken }.toSet()
    // The keys are copied to a list first so removing entries does not change the map while it is
    // iterated.
    watched.keys.toList().forEach { token ->
      if (token !in alive) watched.remove(token)?.let { (c, cb) ->
        runCatching { c.unregisterCallback(cb) }
        LogRing.i(TAG, "media session ended; dropped watcher for $token")
      }
    }
    // Register new callbacks on controllers we care about.
    for (c in controllers) {
      val pkg = c.packageName ?: continue
      if (pkg !in MEDIA_APP_PACKAGES) continue
      val token = c.sessionToken
      // A session that is already watched gets no second callback, but it is still re-checked on
      // every sessions change.
      if (token in watched) {
        // Already watching this session. If it's currently playing, still
        // nudge a capture — the metadata might have changed since the last
        // MediaMetadata update callback.
        handleSession(c)
        continue
      }
      val cb = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
          handleSession(c)
        }
        override fun onPlaybackStateChanged(state: PlaybackState?) {
          val s = state?.state ?: return
          // Only the transition into STATE_PLAYING triggers a capture. Paused, buffering and
          // stopped states are ignored.
          if (s == PlaybackState.STATE_PLAYING) {
            handleSession(c)
          }
        }
        override fun onSessionDestroyed() {
          // The token is read from c at destroy time, and the dedup entry is cleared by package,
          // so the next session from that app can show the same URL again.
          watched.remove(c.sessionToken)
          lastDispatched.remove(pkg)
        }
      }
      // registerCallback itself can throw if the session is torn down mid-op.
      runCatching {
        c.registerCallback(cb)
        // The session is recorded as watched only after registerCallback succeeds. If that call
        // throws, the token stays absent, and the next sessions change tries to register again.
        watched[token] = c to cb
        LogRing.i(TAG, "watching media session [${pkg}]")
      }
      // This runs even if registration failed, so a session that is already playing is captured at
      // once.
      handleSession(c)
    }
  }

  private fun handleSession(c: MediaController) {
    val pkg = c.packageName ?: return
    if (pkg !in MEDIA_APP_PACKAGES) return
    val state = c.playbackState
    // A null playback state counts as not playing, so a session with no state is never captured.
    if (state?.state != PlaybackState.STATE_PLAYING) return
    val url = extractFromController(c)
    if (url == null) {
      LogRing.i(TAG, "session [$pkg] active+playing but no URL extractable")
      return
    }
    // Dedup is per package, shared with the notification path, so a URL found by either path is
    // shown only once until the session is destroyed, the notification is removed or the listener
    // disconnects.
    if (lastDispatched[pkg] == url) return
    lastDispatched[pkg] = url
    LogRing.i(TAG, "session-captured [$pkg] $url")
    OverlayService.show(applicationContext, url)
  }

  private fun extractFromController(c: MediaController): String? {
    val md = c.metadata
    if (md != null) {
      for (key in listOf(
        "android.media.metadata.MEDIA_URI",
        "android.media.metadata.MEDIA_URI",
      )) {
        val v = md.getString(key)
        // A value must start with "http" before matching. The matcher, not this check, decides
        // whether the URL is kept.
        if (!v.isNullOrBlank() && v.startsWith("http")) {
          SniffMatcher.matchUrl(v)?.let { return it }
        }
      }
      // Description and subtitle are free text, so a URL is searched for inside them instead of
      // using the whole value.
      for (key in listOf(
        MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION,
        MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
      )) {
        val v = md.getString(key) ?: continue
        findUrl(v)?.let { return it }
      }

      // YouTube family: scan the MEDIA_ID keys for an 11-char video id and
      // build a canonical youtube.com URL from it.
      if (c.packageName in YOUTUBE_FAMILY) {
        for (key in listOf(
          MediaMetadata.METADATA_KEY_MEDIA_ID,
          "android.media.metadata.MEDIA_ID",
          "androidx.media.metadata.MEDIA_ID",
        )) {
          val v = md.getString(key) ?: continue
          // The match is the first run of 11 id characters anywhere in the value, so for an id
          // longer than 11 characters it is only the first 11.
          val match = YT_ID_RE.find(v) ?: continue
          return "https://youtube.com/watch?v=${match.value}"
        }
      }

      // Final fallback for YouTube: build a `ytsearch1:<query>` from title +
      // artist, so the first search result is downloaded. Reaching here means
      // every deterministic signal above failed.
      if (c.packageName in YOUTUBE_FAMILY) {
        // A missing title becomes an empty string, and the search fallback is skipped when it is
        // blank.
        val title = md.getString(MediaMetadata.METADATA_KEY_TITLE)?.trim().orEmpty()
        if (title.isNotBlank()) {
          // A present ALBUM_ARTIST wins even when it is empty after trimming, because the elvis
          // only falls back to ARTIST on null.
          val artist = md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)?.trim()
            ?: md.getString(MediaMetadata.METADATA_KEY_ARTIST)?.trim().orEmpty()
          // Replace characters outside words, spaces and common punctuation
          // with spaces, then collapse whitespace.
          val cleanTitle = title.replace(Regex("[^\\w\\s'.,&!?:-]"), " ").replace(Regex("\\s+"), " ").trim()
          val cleanArtist = artist.replace(Regex("[^\\w\\s'.,&!?:-]"), " ").replace(Regex("\\s+"), " ").trim()
          val query = buildString {
            append(cleanTitle)
            // The artist is appended only when the cleaned title does not already contain it, so
            // "Song - Artist" with artist "Artist" stays "Song - Artist" and does not repeat the
            // name.
            if (cleanArtist.isNotEmpty() && !cleanTitle.contains(cleanArtist)) {
              append(' '); append(cleanArtist)
            }
          }
          LogRing.i(TAG, "yt-search via session [${c.packageName}] query=\"$query\"")
          // The ytsearch1 prefix asks for the first search result for this query, so the match is
          // a best guess.
          return "ytsearch1:$query"
        }
      }
    }
    return null
  }

  override fun onNotificationPosted(sbn: StatusBarNotification?) {
    sbn ?: return
    val pkg = sbn.packageName ?: return
    if (pkg !in MEDIA_APP_PACKAGES) return

    val url = extractUrl(sbn)
    if (url == null) {
      // Throttled diagnostic so the log shows what media apps expose when no
      // URL is found.
      val now = System.currentTimeMillis()
      // A package with no earlier dump reads as 0, so its first miss always dumps. After that it
      // dumps at most once per 5000 ms per package.
      if (now - (lastDiagMs[pkg] ?: 0L) > 5_000) {
        lastDiagMs[pkg] = System.currentTimeMillis()
        dumpDiagnostics(sbn)
      }
      return
    }
    // Some apps re-post the same notification on every position update.
    // Only dispatch when the URL actually changes.
    if (lastDispatched[pkg] == url) return
    lastDispatched[pkg] = url

    LogRing.i(TAG, "captured [$pkg] $url")

    // Overlay pill is shown from within the service process itself.
    OverlayService.show(applicationContext, url)
  }

  /** Dump diagnostics for a media notification that produced no URL: the
   *  matching MediaSession metadata keys and the notification's action titles.
   *  The caller throttles this to once per package per 5s. */
  private fun dumpDiagnostics(sbn: StatusBarNotification) {
    val pkg = sbn.packageName
    runCatching {
      val msm = getSystemService(MEDIA_SESSION_SERVICE) as? MediaSessionManager
      val component = ComponentName(this, MediaNotifListener::class.java)
      val sessions = msm?.getActiveSessions(component) ?: emptyList()
      val match = sessions.firstOrNull { it.packageName == pkg }
      val md = match?.metadata
      if (md != null) {
        // A key with neither a string nor a non-zero long prints as "<bitmap?>", so a long that
        // really is 0 shows the same way. Each value is cut to 80 chars to keep the log line
        // short.
        val keys = md.keySet().joinToString { k ->
          val v = md.getString(k) ?: md.getLong(k).takeIf { it != 0L }?.toString() ?: "<bitmap?>"
          "$k=${v.take(80)}"
        }
        LogRing.i(TAG, "diag [$pkg] keys: $keys")
      } else {
        LogRing.i(TAG, "diag [$pkg] no active media session metadata")
      }
    }
    val n = sbn.notification ?: return
    val actions = n.actions?.joinToString { a -> a.title?.toString() ?: "<noTitle>" } ?: "<no actions>"
    LogRing.i(TAG, "diag [$pkg] actions: $actions")
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification?) {
    // Removing the notification clears the dedup entry, so replaying the same URL later shows the
    // pill again.
    sbn?.packageName?.let { lastDispatched.remove(it) }
  }

  /** Try each known location that might carry a real media URL for this notif. */
  private fun extractUrl(sbn: StatusBarNotification): String? {
    val pkg = sbn.packageName
    // The order sets priority: session metadata first, then notification text, then action
    // intents, then the rebuilt YouTube id, and the title search last because it is the least
    // exact.
    return mediaSessionUrl(pkg)
      ?: notificationTextUrl(sbn.notification ?: return null)
      ?: actionShareUrl(sbn.notification ?: return null)
      ?: youtubeIdRebuiltUrl(pkg)
      ?: youtubeSearchFromTitle(pkg)
  }

  /** Last-ditch YouTube fallback — same as [MediaNotifListener.extractFromController]
   *  but reachable from the notification path. Builds a `ytsearch1:<query>`
   *  string from the session's TITLE + ARTIST when nothing else works. */
  private fun youtubeSearchFromTitle(pkg: String): String? {
    if (pkg !in YOUTUBE_FAMILY) return null
    // Any exception from the session service gives null, so the chain simply ends with no URL.
    return runCatching {
      val msm = getSystemService(MEDIA_SESSION_SERVICE) as? MediaSessionManager ?: return null
      val component = ComponentName(this, MediaNotifListener::class.java)
      for (c in msm.getActiveSessions(component)) {
        if (c.packageName != pkg) continue
        val md = c.metadata ?: continue
        val title = md.getString(MediaMetadata.METADATA_KEY_TITLE)?.trim().orEmpty()
        if (title.isBlank()) continue
        val artist = md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)?.trim()
          ?: md.getString(MediaMetadata.METADATA_KEY_ARTIST)?.trim().orEmpty()
        val cleanTitle = title.replace(Regex("[^\\w\\s'.,&!?:-]"), " ").replace(Regex("\\s+"), " ").trim()
        val cleanArtist = artist.replace(Regex("[^\\w\\s'.,&!?:-]"), " ").replace(Regex("\\s+"), " ").trim()
        val query = buildString {
          append(cleanTitle)
          if (cleanArtist.isNotEmpty() && !cleanTitle.contains(cleanArtist)) {
            append(' '); append(cleanArtist)
          }
        }
        LogRing.i(TAG, "yt-search fallback [$pkg] query=\"$query\"")
        return "ytsearch1:$query"
      }
      null
    }.getOrNull()
  }

  /** Rebuild `https://youtube.com/watch?v=XXXXXXXXXXX` from an 11-char video
   *  id found in the session's MEDIA_ID metadata.
   */
  private fun youtubeIdRebuiltUrl(pkg: String): String? {
    if (pkg !in YOUTUBE_FAMILY) return null
    return runCatching {
      val msm = getSystemService(MEDIA_SESSION_SERVICE) as? MediaSessionManager ?: return null
      val component = ComponentName(this, MediaNotifListener::class.java)
      val controllers = msm.getActiveSessions(component)
      for (c in controllers) {
        if (c.packageName != pkg) continue
        val md = c.metadata ?: continue
        for (key in listOf(
          MediaMetadata.METADATA_KEY_MEDIA_ID,
          "android.media.metadata.MEDIA_ID",
          "androidx.media.metadata.MEDIA_ID",
        )) {
          val v = md.getString(key) ?: continue
          val match = YT_ID_RE.find(v) ?: continue
          return "https://youtube.com/watch?v=${match.value}"
        }
      }
      null
    }.getOrNull()
  }

  /** Reach into the package's active MediaSession for `android.media.metadata.MEDIA_URI`,
   *  then for a URL in the display description / subtitle.
   */
  private fun mediaSessionUrl(pkg: String): String? = runCatching {
    val msm = getSystemService(MEDIA_SESSION_SERVICE) as? MediaSessionManager ?: return null
    val component = ComponentName(this, MediaNotifListener::class.java)
    val controllers = msm.getActiveSessions(component)
    for (c in controllers) {
      if (c.packageName != pkg) continue
      val md = c.metadata ?: continue
      // Probe a handful of metadata keys. MEDIA_URI is the ideal;
      // DISPLAY_DESCRIPTION + DISPLAY_SUBTITLE fall through to URL regex.
      for (key in listOf(
        "android.media.metadata.MEDIA_URI",
        "android.media.metadata.MEDIA_URI",
      )) {
        val v = md.getString(key)
        if (!v.isNullOrBlank() && v.startsWith("http")) {
          SniffMatcher.matchUrl(v)?.let { return it }
        }
      }
      for (key in listOf(
        MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION,
        MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
      )) {
        val v = md.getString(key) ?: continue
        findUrl(v)?.let { return it }
      }
    }
    null
  }.onFailure { th ->
    LogRing.w(TAG, "mediaSessionUrl failed for $pkg", th)
  }.getOrNull()

  /** Some media apps put the URL in the notification body / subtitle / big-text. */
  private fun notificationTextUrl(n: Notification): String? {
    val extras = n.extras ?: return null
    for (key in TEXT_KEYS) {
      val v = extras.getCharSequence(key)?.toString()
      if (!v.isNullOrBlank()) findUrl(v)?.let { return it }
    }
    return null
  }

  /** Scan notification ACTIONS (Share / Copy-link / Open-in-browser) and dig
   *  the URL out of their PendingIntent's target intent EXTRA_TEXT, falling
   *  back to the intent's DATA URI if any.
   */
  private fun actionShareUrl(n: Notification): String? {
    val actions = n.actions ?: return null
    for (a in actions) {
      val pi = a.actionIntent ?: continue
      // Actions whose intent cannot be read are skipped and do not end the scan.
      val intent = runCatching { unwrap(pi) }.getOrNull() ?: continue
      // EXTRA_TEXT wins over the data URI. An action with neither is skipped.
      val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        ?: intent.dataString
        ?: continue
      findUrl(text)?.let { return it }
    }
    return null
  }

  /** Pull the [Intent] back out of a [PendingIntent] via the hidden getIntent()
   *  method, using reflection. */
  private fun unwrap(pi: PendingIntent): Intent? {
    // getIntent is looked up by name through reflection on every call; callers wrap this in
    // runCatching because the lookup or the invoke can throw.
    val m = PendingIntent::class.java.getDeclaredMethod("getIntent")
    m.isAccessible = true
    return m.invoke(pi) as? Intent
  }

  private fun findUrl(text: String): String? {
    // Only the first URL-like run in the text is tried. If the matcher rejects it, null is
    // returned even when a later URL would match.
    val m = URL_RE.find(text) ?: return null
    return SniffMatcher.matchUrl(m.value)
  }

  companion object {
    private const val TAG = "FameIdm.NotifSniffer"
    /** Media apps the sniffer watches. Some services are listed under more
     *  than one package name so users on either build are covered.
     */
    private val MEDIA_APP_PACKAGES = setOf(
      // YouTube family
      "com.google.android.youtube",
      "com.google.android.apps.youtube.music",
      "com.google.android.apps.youtube.creator",
      "com.vanced.android.youtube",
      "com.vancedapp.huawei",
      "app.revanced.android.youtube",
      // Social video / photo
      "com.instagram.android",
      "com.instagram.lite",
      "com.zhiliaoapp.musically",         // TikTok
      "com.ss.android.ugc.trill",         // TikTok Lite
      "com.facebook.katana",              // Facebook
      "com.facebook.lite",                // Facebook Lite
      "com.facebook.orca",                // Messenger
      "com.twitter.android",              // X (Twitter) official
      "com.atebits.Tweetie2",             // Twitter alt-build
      // Live / VOD / studios
      "tv.twitch.android.app",            // Twitch
      "com.vimeo.android.videoapp",       // Vimeo
      "com.dailymotion.dailymotion",      // Dailymotion
      "com.soundcloud.android",           // SoundCloud
      "tv.danmaku.bili",                  // BiliBili
      "com.rumble.battlegrounds",         // Rumble
      "io.lbry.browser",                  // LBRY / Odysee
    )

    /** YouTube builds, including the Vanced/ReVanced forks. Only these get the
     *  video-id rebuild and title-search fallbacks. */
    private val YOUTUBE_FAMILY = setOf(
      "com.google.android.youtube",
      "com.google.android.apps.youtube.music",
      "com.google.android.apps.youtube.creator",
      "com.vanced.android.youtube",
      "com.vancedapp.huawei",
      "app.revanced.android.youtube",
    )

    /** YouTube video ids are exactly 11 chars from [A-Za-z0-9_-]. MediaMetadata
     *  `MEDIA_ID` may contain them among other text — scan for the substring form.
     */
    private val YT_ID_RE = Regex("""[A-Za-z0-9_-]{11}""")
    private val URL_RE = Regex("""https?://[\w./?#&=:%@!~+\-,;\$*'\(\)\[\]]+""", RegexOption.IGNORE_CASE)
    /**
     * The keys are tried in this order, and the first one that yields an accepted URL wins.
     */
    private val TEXT_KEYS = arrayOf(
      Notification.EXTRA_TEXT,
      Notification.EXTRA_BIG_TEXT,
      Notification.EXTRA_SUB_TEXT,
      Notification.EXTRA_SUMMARY_TEXT,
      Notification.EXTRA_TITLE,
      Notification.EXTRA_TITLE_BIG,
      Notification.EXTRA_INFO_TEXT,
      Notification.EXTRA_BIG_TEXT,
    )
  }

  // ── Diagnostic per-package throttle (at most one dump per package per 5 s) ──
  private val lastDiagMs = mutableMapOf<String, Long>()
}
