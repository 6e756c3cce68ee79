package com.telsalio.idm.android.ui.screens

/**
 * The key is matched against log lines; All's empty key filters nothing.
 */
private enum class Level(val label: String, val key: String) {
    All("All", ""), I("Info", " I/"), W("Warn", " W/"), E("Error", " E/")
}
