/*
 * Clears stored browser history by calling clear on the given HistoryDao.
 */
package com.telsalio.idm.android.browser

import com.telsalio.idm.android.storage.HistoryDao

/**
 * Suspending, so callers must run it from a coroutine.
 */
internal suspend fun clearHistory(dao: HistoryDao) {
    dao.clear()
}
