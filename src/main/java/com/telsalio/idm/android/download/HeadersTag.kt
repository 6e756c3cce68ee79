package com.telsalio.idm.android.download

/** Tag carrying a task's request headers. */
data class HeadersTag(val headers: Map<String, String>)
