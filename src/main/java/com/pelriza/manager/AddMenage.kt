/*
 * Creates a task through the tablet API, then marks it with the optional photo attached, and
 * finally reloads the shared task, choice, team and photo states through charger. Any exception's
 * message is stored in message.
 */
package com.pelriza.manager

import android.util.Base64
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun addMenage(
    url: String, tx: String, n: String, ph: ByteArray?,
    taches: MutableState<List<JSONObject>>,
    choix: MutableState<List<JSONObject>>,
    equipe: MutableState<List<String>>,
    photoObligatoire: MutableState<Boolean>,
    message: MutableState<String?>,
    echecs: MutableState<Int>,
) {
    try {
        // The toggle call below runs only when s yields a non-null id. The photo key is added only
        // when ph is non-null, as Base64 with no line breaks.
        val r = Api.tabletteEnvoyer(url, "menage/add", mapOf("text" to tx, "period" to "", "from" to n))
        (s(r, "id"))?.let { id ->
            Api.tabletteEnvoyer(
                url,
                "menage/toggle",
                mapOf(
                    "id" to id,
                    "from" to n,
                ) + (ph?.let { mapOf("photo" to Base64.encodeToString(it, Base64.NO_WRAP)) } ?: emptyMap()),
            )
        }
        // charger runs only if both requests finish without throwing.
        charger(url, taches, choix, equipe, photoObligatoire, message, echecs)
    } catch (e: Exception) {
        message.value = e.message
    }
}
