package com.telsalio.idm.android.ui.screens

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

private class WebViewMatchesClearer(private val view: WebView) : DisposableEffectResult {
    override fun dispose() {
        // Failures are swallowed so disposal never throws if the view is already torn down.
        runCatching { view.clearMatches() }
    }
}
