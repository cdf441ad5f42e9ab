/*
 * Creates an order for the supplier through the API, refreshes the shared orders state and, when a
 * Nav is given, opens that order's detail screen. The detail screen receives a callback that
 * launches charger in the given scope. Exceptions end up as text in messageState and are not
 * rethrown.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import org.json.JSONObject

// Crée une commande chez le fournisseur, rafraîchit les commandes puis ouvre le détail.
internal suspend fun creerCommande(
    restoId: String,
    fournisseur: JSONObject,
    nav: Nav?,
    commandesState: MutableState<JSONObject?>,
    portee: kotlinx.coroutines.CoroutineScope,
    listeState: MutableState<JSONObject?>,
    messageState: MutableState<String?>,
) {
    try {
        val reponse = Api.obj("api/commandes/$restoId/nouvelle", "POST", mapOf("fournisseur" to fournisseur.optString("id")))
        // If the response has no "commande" object, the function returns quietly and leaves every
        // state as it was.
        val commande = reponse.o("commande") ?: return
        // If the refresh fails, the previous orders value is written back, so the creation itself
        // is not reported as an error.
        val detail = try { Api.obj("api/commandes/$restoId") } catch (_: Exception) { commandesState.value }
        commandesState.value = detail
        if (nav != null) {
            val nom = commande.o("fournisseur")?.s("nom") ?: "Commande"
            nav.ouvrir(nom) { CommandeDetail(restoId, commande) { portee.launch { charger(restoId, listeState, messageState, commandesState) } } }
        }
    } catch (e: Exception) {
        messageState.value = e.message
    }
}
