/*
 * Two overloads post the telegram flag of module cle to the same modules endpoint: one takes the
 * restaurant id directly, the other reads it from the JSON r. Both clear the message on success,
 * keep the exception message on failure, and reload the model after either outcome.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Le POST telegram.
suspend fun saveTelegramToggle(
    rid: String,
    cle: String,
    on: Boolean,
    modele: ManagerModele,
    avertissement: MutableState<String?>,
) {
    try {
        Api.obj(
            "api/manager/restaurants/$rid/modules",
            "POST",
            mapOf("module" to cle, "telegram" to on)
        )
        avertissement.value = null
    } catch (e: Exception) {
        avertissement.value = e.message
    }
    modele.charger()
}

// Saves the Telegram flag of a module, keeps the error message if any, then reloads the data.
internal suspend fun saveTelegramToggle(
        r: JSONObject,
        cle: String,
        on: Boolean,
        modele: ManagerModele,
        messageState: MutableState<String?>
) {
    try {
        val chemin = "api/manager/restaurants/${r.optString("id")}/modules"
        val payload: Map<String, Any> = mapOf("module" to cle, "telegram" to on)
        Api.obj(chemin, methode = "POST", corps = payload)
        messageState.value = null
    } catch (e: Exception) {
        messageState.value = e.message
    }
    // The reload sits outside the try, so the screen is refreshed even after a failed post.
    modele.charger()
}
