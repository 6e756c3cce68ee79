/*
 * Defines six sort orders, each paired with its human-readable label string.
 */
package com.telsalio.idm.android.ui.screens

enum class SortBy(val label: String) {
    Recent("Most recent"),
    Oldest("Oldest first"),
    NameAZ("Name A → Z"),
    NameZA("Name Z → A"),
    SizeBig("Size (large)"),
    SizeSmall("Size (small)")
}
