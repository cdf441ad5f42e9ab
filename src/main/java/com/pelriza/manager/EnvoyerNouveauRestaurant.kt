package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Envoie la creation de l'etablissement, puis marque la demande comme traitee. | Sends the establishment creation, then marks the demand as handled.
suspend fun envoyerNouveauRestaurant(demande: JSONObject?, envoi: MutableState<Boolean>, erreur: MutableState<String?>,
    nom: MutableState<String>, ville: MutableState<String>, google: MutableState<String>,
    email: MutableState<String>, fait: MutableState<JSONObject?>
) {
    envoi.value = true; erreur.value = null
    try {
        val r = Api.obj("api/admin/restaurants", "POST", mapOf(
            "name" to nom.value.trim(), "city" to ville.value.trim(),
            "google" to google.value.trim(), "gerantEmail" to email.value.trim().lowercase()))
        fait.value = r
        // Marking the demand is best effort. If it fails, the establishment already exists and
        // fait is set, so no error is shown.
        if (demande != null) { try { Api.obj("api/admin/demandes/${demande.optInt("id")}/traitee", "POST", emptyMap()) } catch (_: Exception) {} }
    } catch (e: Exception) { erreur.value = e.message }
    // Always reached, because both calls' exceptions are caught above.
    envoi.value = false
}
