/*
 * Deletes profile px of restaurant rid. A failed call leaves the screen open and puts the error in
 * message.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Supprime le profil puis revient à l'écran précédent.
internal suspend fun profilViewRemove(
    rid: String, px: JSONObject, nav: Nav?, message: MutableState<String?>,
) {
    try {
        Api.obj("api/manager/restaurants/$rid/profils/${px.optInt("id")}", "DELETE")
        // This only runs if the DELETE did not throw. A null nav skips navigation.
        nav?.retour()
    } catch (e: Exception) { message.value = e.message }
}
