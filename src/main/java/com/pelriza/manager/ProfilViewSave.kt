/*
 * Saves the profile form by building a request body from the field states. It creates the profile
 * with POST when p holds none, or updates it with PUT otherwise, then stores the "profil" object
 * from the reply in p. occupe marks the save as busy, and message receives any error text.
 */
package com.pelriza.manager

import org.json.JSONObject

internal suspend fun profilViewSave(
    rid: String,
    occupe: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    prenom: androidx.compose.runtime.MutableState<String>,
    nom: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>,
    tel: androidx.compose.runtime.MutableState<String>,
    naissance: androidx.compose.runtime.MutableState<String>,
    notes: androidx.compose.runtime.MutableState<String>,
    p: androidx.compose.runtime.MutableState<JSONObject?>
) {
    occupe.value = true
    message.value = null
    try {
        val corps = mapOf<String, Any?>(
            "prenom" to prenom.value,
            "nom" to nom.value,
            "email" to email.value.trim(),
            "telephone" to tel.value,
            "naissance" to dateIso(naissance.value),
            "notes" to notes.value
        )
        val profil = p.value
        // With no profile the path ends at the collection, and a profile with id 7 adds "/7".
        val suffixe = if (profil == null) "" else "/" + profil.optInt("id")
        val reponse = Api.obj("api/manager/restaurants/" + rid + "/profils" + suffixe,
            if (p.value == null) "POST" else "PUT", corps)
        p.value = o(reponse, "profil")
    } catch (e: Exception) {
        message.value = e.message
    }
    // Runs after success and after any caught Exception, so the busy flag is always cleared.
    occupe.value = false
}
