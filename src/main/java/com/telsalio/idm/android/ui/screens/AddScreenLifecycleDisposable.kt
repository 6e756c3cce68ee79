/*
 * Returned from a Compose DisposableEffect, this detaches the given observer from the owner's
 * lifecycle.
 */
package com.telsalio.idm.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AddScreenLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(obs)
    }
}
