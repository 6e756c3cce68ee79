/*
 * Defines twenty-three plain constants with no fields or methods; each action's behaviour, label
 * and placement come from the code that switches on these values.
 */
package com.telsalio.idm.android.browser

/**
 * Every action the in-page 3-dot overflow can fire.
 */
enum class MenuAction {
    NewTab,
    NewIncognitoTab,
    ToggleBookmark,
    OpenBookmarks,
    OpenHistory,
    FindOnPage,
    ReaderMode,
    ToggleDesktopUa,
    SharePage,
    QrShare,
    SavePage,
    SaveToReadingList,
    Print,
    Translate,
    Listen,
    VideoControls,
    ViewSource,
    RecentlyClosed,
    UndoCloseTab,
    AddToHomeScreen,
    InstallPwa,
    ClearBrowsingData,
    OpenSettings,
}
