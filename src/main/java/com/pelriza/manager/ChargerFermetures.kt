/*
 * Loads restaurant rid's closures into f; any Exception leaves f unchanged and puts its message in
 * message.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun chargerFermetures(
    rid: String, f: MutableState<JSONObject?>, message: MutableState<String?>
) {
    try {
        f.value = Api.obj("api/manager/restaurants/$rid/fermetures")
    } catch (e: Exception) {
        message.value = e.message
    }
}
