/*
 * Creates a restaurant through the manager API. If a first name was given, it then sets that name
 * on the current user's membership. occupe stays true for the whole call, and erreur gets the
 * message if the creation request fails.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState

internal suspend fun creerRestaurantSave(onSuccess: () -> Unit, occupe: MutableState<Boolean>, erreur: MutableState<String?>, nom: MutableState<String>, ville: MutableState<String>, prenom: MutableState<String>) {
    occupe.value = true; erreur.value = null
    try {
        val resp = Api.obj(
            "api/manager/restaurants", "POST",
            mapOf("name" to nom.value.trim(), "city" to ville.value.trim(), "google" to "")
        )
        // A missing restaurant object or id gives an empty string, which skips the membership
        // step.
        val restoId = resp.o("restaurant")?.optString("id") ?: ""
        // Renseigne le prénom de l'utilisateur courant parmi les membres du restaurant ;
        // un échec à cette étape n'empêche pas la création d'aboutir
        val prenomVal = prenom.value.trim()
        if (prenomVal.isNotEmpty() && restoId.isNotEmpty()) {
            try {
                val me = Api.obj("api/manager/me")
                val userId = me.optInt("userId")
                // optInt returns 0 when "userId" is missing, so the update is sent only for a
                // positive id.
                if (userId > 0) {
                    Api.obj("api/manager/restaurants/$restoId/members/update", "POST",
                        mapOf("userId" to userId, "prenom" to prenomVal))
                }
            } catch (e: Exception) {
                // ignoré volontairement
            }
        }
        Vibre.succes()
        onSuccess()
    } catch (e: Exception) {
        erreur.value = e.message
    } finally {
        occupe.value = false
    }
}
