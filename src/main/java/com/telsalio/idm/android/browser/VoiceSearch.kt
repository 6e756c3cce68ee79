package com.telsalio.idm.android.browser

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

/**
 * Remembers a launcher for the system speech recognizer and returns a function that
 * starts it. The recognized text, if any, is handed to [onResult].
 */
@Composable
fun rememberVoiceSearchLauncher(onResult: (String) -> Unit): () -> Unit {
    // The launcher has to be registered during composition; rememberLauncherForActivityResult
    // keeps it across recompositions.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        VoiceSearch.resultText(result)?.let(onResult)
    }
    // Each call builds a fresh intent, and a null result text leaves onResult uncalled.
    return { launcher.launch(VoiceSearch.launchIntent()) }
}
