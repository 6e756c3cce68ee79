package com.telsalio.idm.android.browser

/**
 * Forwards the combined permission answer to the caller's callback.
 */
internal fun notifyPermissionAnswer(onAnswer: (Boolean) -> Unit, allGranted: Boolean) {
    // Receives one combined flag, not a per-resource answer.
    onAnswer(allGranted)
}
