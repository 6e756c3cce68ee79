package com.telsalio.idm.android.logs

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-app log: every line also goes to android.util.Log, and the most recent [CAPACITY] lines are
 * kept, newest last, for the Logs screen. A line reads like logcat's ("12-31 23:59:59.000 I/Tag: msg"),
 * so the screen's " I/", " W/" and " E/" filters match it.
 */
object LogRing {
    /**
     * With the list full, each new line drops the oldest.
     */
    const val CAPACITY = 2000

    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        add('I', tag, msg, null)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
        add('W', tag, msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        add('E', tag, msg, t)
    }

    fun clear() {
        _lines.value = emptyList()
    }

    private fun add(level: Char, tag: String, msg: String, t: Throwable?) {
        // Locale.US keeps the digits ASCII, so the level filters still match under other locales.
        val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val line = "$time $level/$tag: $msg" + (t?.let { " | $it" } ?: "")
        // The read and the replace happen under one lock so concurrent callers do not lose lines.
        synchronized(this) { _lines.value = (_lines.value + line).takeLast(CAPACITY) }
    }
}
