package com.telsalio.idm.android

import android.app.Application
import com.telsalio.idm.android.browser.PrivacyToggles
import com.telsalio.idm.android.extractor.Extractor
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.scheduler.SchedulerKickoff
import com.telsalio.idm.android.update.UpdateChecker

/**
 * Application entry point; everything here runs once per process, before any activity starts.
 */
class FameApp : Application() {
  override fun onCreate() {
    super.onCreate()

    // Runs synchronously on the main thread, so the privacy toggles are initialised before the
    // scheduler and update checker are kicked off.
    PrivacyToggles.init(this)

    // Warm up the extractor engine off the main thread; the outcome is logged.
    // A dedicated thread keeps extractor start-up from blocking onCreate; runCatching means an
    // init failure is only logged and never crashes the app.
    Thread(
        {
          runCatching { Extractor.init(this) }
              .onSuccess { LogRing.i("FameIdm", "extractor ready") }
              .onFailure { e -> LogRing.e("FameIdm", "extractor init failed", e) }
        },
        "extractor-init")
        .start()

    SchedulerKickoff.enqueue(this)

    UpdateChecker.kickoff(this)
  }
}
