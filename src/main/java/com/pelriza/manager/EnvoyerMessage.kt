/*
 * Sends a chat message through the tablet API, then reloads the message list so the shared states
 * show it.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun envoyerMessage(
    url: String,
    tx: String,
    de: String,
    manager: Boolean,
    jourService: () -> String,
    liste: MutableState<List<JSONObject>>,
    equipe: MutableState<List<String>>,
    message: MutableState<String?>,
    prenomTablette: MutableState<String>,
) {
    try {
        Api.tabletteEnvoyer(
            url,
            "send",
            mapOf("text" to tx, "from" to de, "manager" to manager),
        )
        // The reload runs only after a successful send and refreshes liste, equipe and
        // prenomTablette.
        messagesViewCharger(url, jourService, liste, equipe, message, prenomTablette)
    } catch (e: Exception) {
        // A failure in either the send or the reload lands here, and its text, which may be null,
        // replaces message.
        message.value = e.message
    }
}
