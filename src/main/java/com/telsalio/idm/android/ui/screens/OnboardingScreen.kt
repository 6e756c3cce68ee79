package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.R

/** The first-run page: what the app does, and a button that ends onboarding. */
@Composable
fun OnboardingScreen(modifier: Modifier = Modifier, onDone: () -> Unit) {
    Column(
        modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.about_tagline), style = MaterialTheme.typography.titleMedium)
        Text("Download files, videos and playlists in parallel, resume them after a break, and " +
            "browse the web with a built-in browser that finds the media on each page.")
        Text("Share a link to this app, or paste one, to start a download.")
        Button(onClick = onDone) { Text("Get started") }
    }
}
