package com.telsalio.idm.android

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, as Android would: MainActivity created and resumed under
 * Robolectric, with a shared link when `-Dshare=URL` is given (an ACTION_SEND intent), then prints
 * the text that the screen shows. Run with `mvn -B -q test -Dtest=StartApp`; its name keeps it out
 * of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun texts(): List<String> = compose
        .onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun run() {
        val shared = System.getProperty("share")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
            if (shared.isNullOrBlank()) action = Intent.ACTION_MAIN
            else { action = Intent.ACTION_SEND; type = "text/plain"; putExtra(Intent.EXTRA_TEXT, shared) }
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitUntil(10_000) { texts().isNotEmpty() }
            println("---- screen ----\n" + texts().joinToString("\n") + "\n----------------")
        }
    }
}
