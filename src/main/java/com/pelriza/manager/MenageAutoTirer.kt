package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Runs the cleaning draw now, reports the added tasks and reloads the settings; errors go to the message.
suspend fun menageAutoTirer(
    restoId: String,
    info: MutableState<String?>,
    portee: CoroutineScope,
    m: MutableState<JSONObject?>,
    message: MutableState<String?>,
) {
    try {
        // Triggers the draw immediately with an empty body, independent of the scheduled time.
        val r = Api.obj(
            "api/manager/restaurants/$restoId/menage-auto/tirer", "POST", emptyMap(),
        )
        info.value = "Ajouté au ménage du jour : " +
                textes(r.jsonArray("taches")).joinToString(", ")
        // Reload runs only after a successful draw; any failure skips it and leaves info
        // unchanged.
        chargerMenageAuto(portee, restoId, m, message)
    } catch (e: Exception) {
        // A null exception message clears the message.
        message.value = e.message
    }
}
