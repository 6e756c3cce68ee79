package com.telsalio.idm.android.ui.screens

/**
 * Which overlay sheet is shown; None means no sheet is open.
 */
private enum class OverlaySheet {
    None, TabSwitcher, History, Bookmarks, Sniffer, Find, Reader, SiteInfo,
    ClearData, QrShare, RecentlyClosed, ViewSource, VideoControls,
}
