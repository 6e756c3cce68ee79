package com.telsalio.idm.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Outlined hamburger icon for the "Open menu" button, drawn at 20 dp.
internal val openMenuIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Outlined.Menu,
    contentDescription = "Open menu",
    modifier = Modifier.size(20.dp),
  )
}
