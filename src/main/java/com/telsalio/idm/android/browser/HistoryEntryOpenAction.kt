package com.telsalio.idm.android.browser

import com.telsalio.idm.android.storage.HistoryEntry

private class HistoryEntryOpenAction(
    private val onOpen: Function1<String, Unit>,
    private val entry: HistoryEntry,
    private val onDismiss: Function0<Unit>,
) : Function0<Unit> {
    /**
     * The URL is passed on before dismissal, matching the bookmark rows.
     */
    override fun invoke() {
        onOpen(entry.url)
        onDismiss()
    }
}
