package com.telsalio.idm.android

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, as Android would: MainActivity created and resumed under
 * Robolectric, with a shared link when `-Dshare=URL` is given (an ACTION_SEND intent), then prints
 * the text that the screen shows (after onboarding, if it shows, is passed). Run with `mvn -B -q test -Dtest=StartApp`; its name keeps it out
 * of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun texts(): List<String> = compose
        .onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) or SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node ->
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }
        }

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
            // On a first run the onboarding shows: tap "Get started" as a new user would.
            if ("Get started" in texts()) {
                compose.onNodeWithText("Get started").performClick()
                compose.waitUntil(10_000) { "Get started" !in texts() && texts().isNotEmpty() }
                println("---- screen ----\n" + texts().joinToString("\n") + "\n----------------")
            }
        }
    }
}
