package com.telsalio.idm.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.telsalio.idm.android.browser.BrowserMediaService
import com.telsalio.idm.android.browser.BrowserState
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.settings.SettingsStore
import com.telsalio.idm.android.ui.screens.OnboardingScreen
import com.telsalio.idm.android.ui.theme.FameIdmTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    var sharedUrl by mutableStateOf<String?>(null)
        private set

    // Request POST_NOTIFICATIONS on Android 13+ so the download progress
    // notifications show. The result is ignored — the user can turn it on
    // later in Settings.
    private val requestNotifPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* noop */ }

    // Request codes that use more than the lower 16 bits are rejected by
    // FragmentActivity unless mStartedActivityFromFragment is set, so the flag
    // is toggled via reflection for the duration of super.startActivityForResult.
    // If anything in that path fails, the plain call is made instead.
    @Deprecated("compat", level = DeprecationLevel.HIDDEN)
    @Suppress("DEPRECATION")
    override fun startActivityForResult(
        intent: Intent,
        requestCode: Int,
        options: Bundle?,
    ) {
        // -1 means no result is expected, so it never needs the bypass; any code with bits set
        // above the lower 16, including negative values other than -1, does.
        val needsBypass = requestCode != -1 && (requestCode ushr 16) != 0
        if (needsBypass) {
            var launching = false
            try {
                val field = androidx.fragment.app.FragmentActivity::class.java
                    .getDeclaredField("mStartedActivityFromFragment")
                    .apply { isAccessible = true }
                field.setBoolean(this, true)
                launching = true
                try {
                    super.startActivityForResult(intent, requestCode, options)
                } finally {
                    // Reset in finally so a throwing launch never leaves the flag set for later,
                    // unrelated calls.
                    field.setBoolean(this, false)
                }
                // Returning here keeps the fallback below from launching the same intent a second
                // time.
                return
            } catch (t: Throwable) {
                // A launch that itself threw is not tried again: its exception reaches the caller.
                if (launching) throw t
            }
        }
        // Reached for small codes, and when the field lookup or the first flag write throws, in
        // which case the launch has not happened yet.
        super.startActivityForResult(intent, requestCode, options)
    }

    // Route results through the activity result registry first.
    @Deprecated("compat", level = DeprecationLevel.HIDDEN)
    @Suppress("DEPRECATION")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // A true result means a registered launcher such as requestNotifPerm consumed the result,
        // so the legacy path must not see it again.
        if (activityResultRegistry.dispatchResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Let Compose draw behind the system bars.
        enableEdgeToEdge()
        // Read only on first creation here; later intents arrive through onNewIntent.
        sharedUrl = extractIncomingUrl(intent)

        // Android 13+ runtime notification permission. Without it, our
        // download progress notifications never show.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            val granted = androidx.core.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestNotifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Apply user's saved parallel-download limits to the live service.
        val settings = SettingsStore(applicationContext)
        lifecycleScope.launch {
            // Each first() takes just the current stored value; later setting changes are not
            // applied by this block.
            val maxConc = settings.maxConcurrent.first()
            val conns = settings.connectionsPerFile.first()
            val bwBps = settings.bandwidthBps.first()
            DownloadService.applyLimits(this@MainActivity, maxConc, conns)
            DownloadService.applyBandwidth(this@MainActivity, bwBps)
        }

        // Debug hook (debuggable builds only): start a smart download for a
        // URL passed as an extra.
        val debuggable = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // The extra is honoured only when the app is debuggable and the value is not blank.
        intent?.takeIf { debuggable }?.getStringExtra("fame.debug.smart_url")?.takeIf { it.isNotBlank() }?.let { testUrl ->
            val serviceIntent = Intent(this, DownloadService::class.java).apply {
                action = DownloadService.ACTION_SMART_DOWNLOAD
                putExtra("url", testUrl)
            }
            startService(serviceIntent)
        }

        setContent {
            FameIdmTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val store = remember { SettingsStore(applicationContext) }
                    // Starting from null rather than false keeps returning users from briefly
                    // seeing onboarding before the stored flag loads.
                    val onboardingDone by store.onboardingDone.collectAsState(initial = null)
                    when (onboardingDone) {
                        null -> { /* still loading — render nothing to avoid flash */ }
                        false -> OnboardingScreen(
                            modifier = Modifier.fillMaxSize(),
                            onDone = { lifecycleScope.launch { store.setOnboardingDone(true) } },
                        )
                        true -> FameRoot(sharedUrl = sharedUrl)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a non-null result replaces sharedUrl, so an intent without a link keeps the
        // previously shared one.
        extractIncomingUrl(intent)?.let { sharedUrl = it }
    }

    /**
     * Pull a shared URL out of the Intent.
     *
     * 1. ACTION_SEND: scans every line of EXTRA_SUBJECT, EXTRA_TITLE and
     *    EXTRA_TEXT for lines starting with `http`, preferring one whose host
     *    looks canonical, else the first such line.
     * 2. ACTION_VIEW: the URL in `intent.data`.
     */
    private fun extractIncomingUrl(intent: Intent?): String? {
        if (intent == null) return null
        // Log every extra of a SEND intent so logcat shows what the sharing
        // app actually passed.
        try {
            if (intent.action == Intent.ACTION_SEND) {
                val extras = intent.extras
                if (extras != null) {
                    // Each value is fetched in runCatching and cut to 200 chars, so one odd or
                    // huge extra cannot break or flood the log line.
                    val summary = extras.keySet().joinToString { key ->
                        val v = runCatching { extras.get(key)?.toString() }.getOrNull()
                        "$key=${(v ?: "<null>").take(200)}"
                    }
                    LogRing.i(
                        "FameIdm.ShareIntent",
                        "SEND from=${intent.getStringExtra(Intent.EXTRA_REFERRER)} " +
                            "type=${intent.type} | extras: $summary",
                    )
                }
                val referrer = intent.getParcelableExtra<Uri>(Intent.EXTRA_REFERRER)
                if (referrer != null) {
                    LogRing.i(
                        "FameIdm.ShareIntent",
                        "EXTRA_REFERRER parcelable: $referrer",
                    )
                }
            }
        } catch (_: Throwable) {}

        return when (intent.action) {
            Intent.ACTION_SEND -> {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
                val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()
                val title = intent.getStringExtra(Intent.EXTRA_TITLE).orEmpty()
                // Subject and title come before text, so a link in the subject wins over an
                // equally ranked link in the body.
                val joined = listOf(subject, title, text)
                    .flatMap { it.lines() }
                    .map { it.trim() }
                    .filter { it.startsWith("http", ignoreCase = true) }
                // Prefer a link on a known canonical host, else the first link.
                joined.firstOrNull { looksLikeCanonical(it) } ?: joined.firstOrNull()
            }
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        }
    }

    /**
     * Returns true if the host of [url] is one of a list of known video /
     * social-media domains or a subdomain of one. Unparseable URLs give false.
     */
    private fun looksLikeCanonical(url: String): Boolean {
        val host = try {
            // URI parsing throws on malformed input and host can be null for opaque or relative
            // forms; both cases give false.
            java.net.URI(url).host?.lowercase()
        } catch (_: Throwable) { null } ?: return false
        val canonical = listOf(
            "tiktok.com", "vm.tiktok.com", "vt.tiktok.com", "www.tiktok.com",
            "youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be",
            "instagram.com", "www.instagram.com",
            "facebook.com", "www.facebook.com", "fb.watch",
            "twitter.com", "x.com", "vxtwitter.com",
            "vimeo.com", "dailymotion.com", "twitch.tv",
            "reddit.com",
        )
        // The leading dot in the suffix test keeps look-alike hosts such as "notyoutube.com" from
        // matching, while "music.youtube.com" matches.
        return canonical.any { host.equals(it, ignoreCase = true) || host.endsWith(".$it", ignoreCase = true) }
    }

    /**
     * When the user leaves the app, start the browser media keep-alive
     * service so audio keeps playing, and mark the tabs as background-active.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        LogRing.i(
            "FameIdm.MainActivity",
            "onUserLeaveHint — keeping browser audio alive in background",
        )
        try {
            // Each step has its own try so a failure starting the service still lets the tab pool
            // be marked background-active.
            BrowserMediaService.start(this)
        } catch (_: Throwable) {}
        try {
            BrowserState.peek()?.tabPool?.setBackgroundActive(true)
        } catch (_: Throwable) {}
    }

    /**
     * Runs on every resume, including the first one, so stop is called even when no keep-alive
     * service was started.
     */
    override fun onResume() {
        super.onResume()
        // Symmetric to onUserLeaveHint — stop the keep-alive service and
        // bring tabs back to foreground state.
        try {
            BrowserMediaService.stop(this)
        } catch (_: Throwable) {}
        try {
            BrowserState.peek()?.tabPool?.setBackgroundActive(false)
        } catch (_: Throwable) {}
    }
}
