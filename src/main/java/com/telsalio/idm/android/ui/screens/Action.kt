package com.telsalio.idm.android.ui.screens

/**
 * Private, so these actions are usable only within this file.
 */
private enum class Action {
    Open, OpenFolder, Share, PlayWith,
    Pause, Resume, Cancel, Retry,
    Rename, CopyUrl, CopyPath, Remove, DeleteFile,
    Details
}
