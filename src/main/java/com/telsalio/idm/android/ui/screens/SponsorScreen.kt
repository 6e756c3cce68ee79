package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.BuildConfig
import com.telsalio.idm.android.R
import com.telsalio.idm.android.openMenuIcon

/**
 * The app's website. The code names no address: it is the system property `fame.website`, and
 * while that is unset the website button is not shown.
 */
val websiteUrl: String? get() = System.getProperty("fame.website")?.takeIf { it.isNotBlank() }

/** The app's name, version and tagline, and its website opened in the browser. */
@Composable
fun SponsorScreen(onOpen: (String) -> Unit, onOpenMenu: () -> Unit, modifier: Modifier = Modifier) {
    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("Sponsor") }, navigationIcon = { IconButton(onClick = onOpenMenu) { openMenuIcon() } }) },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            Text("Version ${BuildConfig.VERSION_NAME}")
            Text(stringResource(R.string.about_tagline))
            websiteUrl?.let { url -> Button(onClick = { onOpen(url) }) { Text(stringResource(R.string.setting_website)) } }
        }
    }
}
