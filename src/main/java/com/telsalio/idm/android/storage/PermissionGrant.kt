package com.telsalio.idm.android.storage

import androidx.room.Entity

/**
 * Persistent allow/deny decision for a site asking for a sensitive
 * resource (camera, microphone, geolocation, …).
 *
 *  - `origin` is the scheme + host + port string of the requesting site.
 *    Matching is exact on the whole origin string.
 *  - `resource` identifies the requested permission.
 *  - `granted` is the user's decision: true = allow, false = deny.
 */
@Entity(tableName = "permission_grants", primaryKeys = ["origin", "resource"])
data class PermissionGrant(
    val origin: String,
    val resource: String,
    val granted: Boolean,
    val decidedAt: Long = System.currentTimeMillis(),
)
