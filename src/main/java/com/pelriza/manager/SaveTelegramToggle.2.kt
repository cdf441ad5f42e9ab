package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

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
        Api.obj(chemin, metode = "POST", payload = payload)
        messageState.value = null
    } catch (e: Exception) {
        messageState.value = e.message
    }
    // Reloads even after a failed save, so the toggle is redrawn from fresh data while the error
    // stays shown.
    modele.charger()
}
