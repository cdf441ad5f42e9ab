package com.pelriza.manager

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** Starts the real MainActivity against the server at [base] (the app's own kp_base extra), with an optional
 *  session (kp_session), as a person starting the debuggable app would. */
fun lancer(base: String, session: String? = null): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .putExtra("kp_base", base)
    session?.let { intent.putExtra("kp_session", it) }
    return ActivityScenario.launch(intent)
}

/** Waits (real time, the app's calls run on their own threads) until [texte] is on screen. */
fun ComposeTestRule.attendre(texte: String, ms: Long = 15_000, sousChaine: Boolean = false) =
    waitUntil(ms) { onAllNodesWithText(texte, substring = sousChaine).fetchSemanticsNodes().isNotEmpty() }
