/*
 * Lists the lifecycle states of a download. pending() treats Queued, Running and Paused as
 * unfinished.
 */
package com.telsalio.idm.android.storage

enum class DownloadState { Queued, Running, Paused, Done, Error }
