/*
 * Lists the transfer kinds a download can use: a plain progressive file or an HLS stream.
 */
package com.telsalio.idm.android.storage

enum class DownloadProtocol { PROGRESSIVE, HLS }
