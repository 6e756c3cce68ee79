/*
 * Renders one lazy list row as a log line; the item scope goes unused.
 */
package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LazyLogItemContent(private val items: List<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        LogLine(items[index])
    }
}
