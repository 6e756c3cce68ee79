package com.telsalio.idm.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.telsalio.idm.android.browser.TabPool

/**
 * Releases every pooled tab when the composable leaves composition.
 */
private class PoolDisposer(private val pool: TabPool) : DisposableEffectResult {
    override fun dispose() {
        pool.releaseAll()
    }
}
