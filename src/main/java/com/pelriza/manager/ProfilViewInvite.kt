/*
 * Asks the server to invite profile px of restaurant rid with the chosen role and restaurants,
 * then writes the outcome into the caller's states. The busy flag is set and the old results are
 * cleared first. Errors end up in message.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Invitation du profil : confirmation si l'e-mail est parti, sinon le lien d'invitation est affiché.
internal suspend fun profilViewInvite(
    rid: String, px: JSONObject,
    occupe: MutableState<Boolean>, message: MutableState<String?>, confirmation: MutableState<String?>,
    lien: MutableState<String?>, role: MutableState<String>, choisis: MutableState<Set<String>>,
    p: MutableState<JSONObject?>, prenom: MutableState<String>, email: MutableState<String>,
) {
    // Clearing all three results first means only this call's outcome is shown.
    occupe.value = true; message.value = null; confirmation.value = null; lien.value = null
    try {
        val body = mapOf(
            "role" to role.value,
            "restaurants" to choisis.value.toList(),
        )
        // optInt gives 0 if px has no "id".
        val reponse = Api.obj("api/manager/restaurants/$rid/profils/${px.optInt("id")}/inviter", "POST", body)
        p.value = reponse.o("profil")
        // If "envoye" is missing, optBoolean gives false, so the link is shown. optString gives an
        // empty string if "link" is missing.
        if (reponse.optBoolean("envoye")) {
            confirmation.value = "${prenom.value} va recevoir un e-mail à ${email.value.trim()} pour créer son compte " +
                "${titreRole(role.value).lowercase()}. Tu verras ici quand ce sera fait."
        } else lien.value = reponse.optString("link")
    } catch (e: Exception) { message.value = e.message }
    // This line runs after both success and a caught failure, so the busy flag is always released.
    occupe.value = false
}
