/*
 * Sends the form that links a restaurant to a till provider, and writes progress and results into
 * the caller's Compose state. It builds a zelty or innovorder body and posts it. It then either
 * stores a list of choices or clears the secrets and reports through apres. envoi is reset even
 * when the call fails.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.json.JSONObject

internal suspend fun formulaireCaisseRelier(
    restaurant: JSONObject,
    apres: (JSONObject) -> Unit,
    envoi: MutableState<Boolean>,
    erreur: MutableState<String?>,
    ok: MutableState<Boolean>,
    choix: MutableState<List<JSONObject>?>,
    numero: MutableState<String>,
    caisse: MutableState<String>,
    cle: MutableState<String>,
    email: MutableState<String>,
    mdp: MutableState<String>,
    kdsEmail: MutableState<String>,
    kdsMdp: MutableState<String>,
) {
    var envoi by envoi
    var erreur by erreur
    var ok by ok
    var choix by choix
    var numero by numero
    var caisse by caisse
    var cle by cle
    var email by email
    var mdp by mdp
    var kdsEmail by kdsEmail
    var kdsMdp by kdsMdp
    // Flags are reset before the request so an earlier error or success does not stay on screen.
    envoi = true
    erreur = null
    ok = false
    // Numéro absent de la liste de choix affichée → on le vide.
    if (choix?.none { it.optString("id") == numero } == true) numero = ""
    // Any caisse value other than "zelty" sends innovorder credentials.
    val corps: Map<String, Any> = if (caisse == "zelty") mapOf(
        "provider" to "zelty",
        "apiKey" to cle,
        "restaurantRef" to numero,
    ) else mapOf(
        "provider" to "innovorder",
        "email" to email,
        "password" to mdp,
        "kdsEmail" to kdsEmail,
        "kdsPassword" to kdsMdp,
        "restaurantRef" to numero,
    )
    try {
        val rep = Api.obj("api/manager/restaurants/${restaurant.optString("id")}/caisse", "POST", corps)
        val liste = rep.a("choix").objets()
        // A non-empty choix list is only stored, and the typed secrets are kept so the user can
        // pick an entry and resend.
        if (liste.isNotEmpty()) { choix = liste } else {
            choix = null
            mdp = ""
            kdsMdp = ""
            cle = ""
            erreur = rep.s("error")
            // ok becomes true only when the response carries no error field.
            ok = erreur == null
            apres(rep)
        }
    } catch (e: Exception) {
        erreur = e.message
    }
    envoi = false
}
