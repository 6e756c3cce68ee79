package com.telsalio.idm.android.browser

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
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

/** The system speech recognizer's intent and its answer. */
object VoiceSearch {
    fun launchIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)

    /** The best match when the recognizer answered OK, else null. */
    fun resultText(result: ActivityResult): String? =
        result.data?.takeIf { result.resultCode == Activity.RESULT_OK }
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.takeIf { it.isNotBlank() }
}
