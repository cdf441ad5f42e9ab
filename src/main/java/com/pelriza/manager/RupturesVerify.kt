package com.pelriza.manager

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Sends a verify request with the item's name and the sender's first name, waits a minute, then
 * reloads the list through charger; failures go to messageState instead of propagating.
 */
internal suspend fun verifyBorne(
    url: String,
    x: JSONObject,
    prenomState: MutableState<String>,
    infoState: MutableState<String?>,
    dState: MutableState<JSONObject?>,
    messageState: MutableState<String?>,
) {
    try {
        Api.tabletteEnvoyer(
            url,
            "ruptures/verify",
            mapOf("name" to x.optString("name"), "from" to prenomState.value)
        )
        infoState.value = "Vérification sur la borne… la liste se met à jour dans une minute."
        // Give the terminal time to run the check before reloading the list
        delay(60_000)
        charger(url, dState, messageState)
        // Runs only after a successful reload, so on failure the notice stays visible.
        infoState.value = null
    } catch (e: Exception) {
        // Rethrown so a cancelled coroutine stops rather than reporting cancellation as an error.
        if (e is CancellationException) throw e
        messageState.value = e.message
    }
}
