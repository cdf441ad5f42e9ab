/*
 * Posts role x for px's userId, then reloads the restaurant's profiles and puts the entry whose id
 * matches px into p. Busy and error state work as in profilViewSave.
 */
package com.pelriza.manager

import org.json.JSONObject

internal suspend fun profilViewSaveMember(
    rid: String,
    px: JSONObject,
    x: String,
    occupe: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    p: androidx.compose.runtime.MutableState<JSONObject?>
) {
    occupe.value = true
    message.value = null
    try {
        Api.obj("api/manager/restaurants/" + rid + "/members/update", "POST", mapOf<String, Any?>("userId" to px.optInt("userId"), "role" to x))
        val reponse = Api.obj("api/manager/restaurants/" + rid + "/profils")
        // If the reloaded list has no matching id, p keeps its previous value.
        p.value = objets(a(reponse, "profils")).firstOrNull { it.optInt("id") == px.optInt("id") } ?: p.value
    } catch (e: Exception) {
        message.value = e.message
    }
    occupe.value = false
}
