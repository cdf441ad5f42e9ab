/*
 * Posts a move of member uid from restaurant rid to toRestaurant. When garder is true, the member
 * is also kept in rid. On success, keeping clears the error and shows a confirmation, while moving
 * goes back. A failure puts the exception message into messageState.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/** Action async « Déplacer/ajouter aussi vers un autre restaurant » — fille de [CompteView]. */
internal suspend fun compteViewMove(
    rid: String,
    uid: Int,
    toRestaurant: JSONObject,
    garder: Boolean,
    nav: Nav?,
    messageState: MutableState<String?>,
    infoState: MutableState<String?>,
) {
    try {
        Api.obj(
            "api/manager/restaurants/$rid/members/move", "POST",
            mapOf("userId" to uid, "toRestaurantId" to toRestaurant.optString("id"), "garder" to garder),
        )
        if (garder) { messageState.value = null; infoState.value = "Ajouté aussi à ${toRestaurant.optString("name")}." }
        else nav?.retour()
    } catch (e: Exception) { messageState.value = e.message }
}
