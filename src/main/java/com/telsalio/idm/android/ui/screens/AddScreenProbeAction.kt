package com.telsalio.idm.android.ui.screens

import kotlinx.coroutines.CoroutineScope

private class AddScreenProbeAction(
    private val url: androidx.compose.runtime.MutableState<String>,
    private val probed: androidx.compose.runtime.MutableState<com.telsalio.idm.android.extractor.Extractor.Result?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val probing: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            probed.value = com.telsalio.idm.android.extractor.Extractor.extract(url.value)
        } catch (t: Throwable) {
            // Any failure, including a non-IO one, ends up in the error state rather than escaping
            // the coroutine.
            com.telsalio.idm.android.logs.LogRing.e("FameIdm.Add", "extract failed", t)
            // Falls back to the class name because some throwables carry a null message and the
            // error text must be non-null.
            error.value = t.message ?: t.javaClass.simpleName
        } finally {
            // Cleared in finally so the button leaves its spinner state on both success and
            // failure.
            probing.value = false
        }
    }
}
