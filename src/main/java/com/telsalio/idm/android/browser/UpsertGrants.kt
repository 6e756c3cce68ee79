package com.telsalio.idm.android.browser

import com.telsalio.idm.android.storage.PermissionGrant
import com.telsalio.idm.android.storage.PermissionGrantDao

/**
 * Upserts a [PermissionGrant] row for every resource the page
 * asked about, one after another.
 */
internal suspend fun upsertGrants(
    resources: List<String>,
    dao: PermissionGrantDao,
    origin: String,
    granted: Boolean,
) {
    // Each resource gets its own row for this origin, written in order. An empty list writes
    // nothing.
    resources.forEach { res ->
        dao.upsert(
            PermissionGrant(
                origin = origin,
                resource = res,
                granted = granted,
            ),
        )
    }
}
