package com.telsalio.idm.android.scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.settings.SettingsStore
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The download window of Settings (SettingsStore.scheduleEnabled, scheduleStartHHmm,
 * scheduleEndHHmm): while enabled, a daily alarm resumes downloads at the start time and another
 * pauses them at the end time. Rescheduled whenever those settings change; disabled, no alarm is set.
 */
object SchedulerKickoff {
    const val ACTION_START = "com.telsalio.idm.android.SCHEDULE_START"
    const val ACTION_END = "com.telsalio.idm.android.SCHEDULE_END"
    private const val TAG = "FameIdm.Scheduler"
    /**
     * SupervisorJob keeps one failed collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each call starts a new collector that lives for the process; combine re-emits whenever any
     * of the three settings changes.
     */
    fun enqueue(ctx: Context) {
        val app = ctx.applicationContext
        val store = SettingsStore(app)
        scope.launch {
            combine(store.scheduleEnabled, store.scheduleStartHHmm, store.scheduleEndHHmm) { on, start, end ->
                Triple(on, start, end)
            }.collect { (on, start, end) -> schedule(app, on, start, end) }
        }
    }

    private fun schedule(ctx: Context, enabled: Boolean, startHHmm: Int, endHHmm: Int) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val start = alarm(ctx, ACTION_START)
        val end = alarm(ctx, ACTION_END)
        // Both alarms are cancelled first so old times stop firing, even when the window is being
        // disabled.
        am.cancel(start)
        am.cancel(end)
        if (!enabled) return
        // Repeats every 24 hours from the first time computed here.
        am.setRepeating(AlarmManager.RTC_WAKEUP, nextAt(startHHmm), AlarmManager.INTERVAL_DAY, start)
        am.setRepeating(AlarmManager.RTC_WAKEUP, nextAt(endHHmm), AlarmManager.INTERVAL_DAY, end)
        // %04d pads the times, so 930 logs as 0930.
        LogRing.i(TAG, "download window %04d-%04d scheduled".format(startHHmm, endHHmm))
    }

    /**
     * Distinct request codes per action keep the two PendingIntents apart. UPDATE_CURRENT reuses
     * an existing match, so cancel hits the alarm set earlier.
     */
    private fun alarm(ctx: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
        ctx, action.hashCode(), Intent(ctx, ScheduleReceiver::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** The next moment, from now on, that the clock reads [hhmm] (e.g. 2330 for 23:30). */
    internal fun nextAt(hhmm: Int, now: Calendar = Calendar.getInstance()): Long {
        // Out-of-range parts are clamped: 2575 becomes 23:59.
        val at = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, (hhmm / 100).coerceIn(0, 23))
            set(Calendar.MINUTE, (hhmm % 100).coerceIn(0, 59))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A time equal to or before now moves to tomorrow. At 23:40, 2330 gives 23:30 the next
        // day.
        if (!at.after(now)) at.add(Calendar.DAY_OF_YEAR, 1)
        return at.timeInMillis
    }
}

/** Receives the window's alarms: resume everything at its start, pause everything at its end. */
class ScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored.
        when (intent.action) {
            SchedulerKickoff.ACTION_START -> DownloadService.resumeAllControl(context)
            SchedulerKickoff.ACTION_END -> DownloadService.pauseAllControl(context)
        }
    }
}
