package com.dorrabex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (not a test: its name keeps it out of `mvn test`):
 * `mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the backend stand-in, launches MainActivity as a new install and prints the texts
 * its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * FreshInstall is outermost, so the backend runs and the settings are cleared before
     * MainActivity launches. The backend stops only after the activity has closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshInstall()).around(compose)

    @Test
    fun start() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        // The first screen is up once the stored settings have been read and it shows any text.
        compose.waitUntil(15_000) { compose.onAllNodes(texts, true).fetchSemanticsNodes().isNotEmpty() }
        println("---- first screen ----")
        // The unmerged tree also lists texts that sit inside merged nodes such as buttons.
        compose.onAllNodes(texts, true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }
        println("----------------------")
    }
}
