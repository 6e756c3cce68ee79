package com.telsalio.idm.android.browser

import com.telsalio.idm.android.storage.PermissionGrantDao
import kotlinx.coroutines.launch

/**
 * Opens the permission prompt for [origin] and [resources].
 *
 * The answer is persisted for each resource through
 * [PermissionGrantDao.upsert] and then passed to [onAnswer].
 */
internal fun BrowserState.showPermissionPrompt(
    origin: String,
    resources: List<String>,
    onAnswer: (Boolean) -> Unit,
    dao: PermissionGrantDao,
) {
    // Setting this replaces any prompt already shown.
    _permPrompt.value = BrowserState.PermPrompt(
        origin = origin,
        resources = resources,
        onAnswer = { granted ->
            scope.launch {
                // The writes run in a launched coroutine, so onAnswer below is called without
                // waiting for them to finish.
                upsertGrants(resources, dao, origin, granted)
            }
            onAnswer(granted)
        },
    )
}
