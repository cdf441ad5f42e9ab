package com.pelriza.manager

import org.json.JSONObject

// Une requête pour UN restaurant ; renvoie son objet « direct » (ou null). Les
// erreurs d'un resto isolé ne cassent pas les autres.
internal suspend fun ventesDirect(r: JSONObject, ecart: Int): Pair<String, JSONObject?> {
    val id = r.optString("id")
    val obj = try {
        o(Api.obj("api/manager/restaurants/${r.optString("id")}/ventes-direct?jours=$ecart"), "direct")
    } catch (e: Exception) {
        null
    }
    // The id is kept even on failure, so every restaurant gets a map entry.
    return id to obj
}
