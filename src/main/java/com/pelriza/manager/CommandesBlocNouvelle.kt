package com.pelriza.manager

import org.json.JSONObject

/** Crée une commande vierge pour le fournisseur [f] puis ouvre directement sa
 *  saisie ; en cas d'erreur, rien n'est ouvert. */
internal suspend fun commandesBlocNouvelle(
    restoId: String,
    f: JSONObject,
    nav: Nav,
    recharger: () -> Unit,
) {
    val r = try {
        Api.obj(
            "api/commandes/$restoId/nouvelle",
            "POST",
            mapOf("fournisseur" to f.optString("id")),
        )
    } catch (e: Exception) {
        // If creation fails, nothing is opened and recharger is not called.
        return
    }
    try {
        // Opens only when the reply holds a "commande" object; errors while opening are ignored.
        o(r, "commande")?.let { com -> commandesBlocOuvrir(nav, restoId, recharger, com) }
    } catch (_: Exception) {}
}

/** Ouvre la saisie de la commande [com] dans la pile. */
internal fun commandesBlocOuvrir(nav: Nav, restoId: String, recharger: () -> Unit, com: JSONObject) =
    nav.ouvrir(com.o("fournisseur")?.s("nom") ?: "Commande") { CommandeDetail(restoId, com, recharger) }
