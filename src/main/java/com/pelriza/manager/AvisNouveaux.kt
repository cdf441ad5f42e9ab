package com.pelriza.manager

import org.json.JSONObject

/** Analyse l'objet « avis » de d. Renvoie (newAt, nouveaux avis notés en ordre
 *  chrono, total) ou null s'il n'y a pas d'objet « avis » ou pas de newAt. */
fun avisNouveaux(d: JSONObject?): Triple<String, List<JSONObject>, Int?>? {
    val avis = d?.o("avis") ?: return null
    val newAt = avis.s("newAt") ?: return null
    // newIds : IDs des nouveaux avis. Sert de filtre sur la tranche latest[] si newReviews est vide.
    val newIdsSet = avis.a("newIds")?.let { arr ->
        (0 until arr.length()).map { arr.opt(it).toString() }
    } ?: emptyList<String>()
    // optInt gives 0 when absent, which disables the last fallback.
    val newCount = avis.optInt("newCount")
    var avisNew: List<JSONObject> = avis.a("newReviews").objets()
    if (avisNew.isEmpty()) {
        // Fallback : ne prend QUE les avis de la tranche latest[] dont l'ID est dans newIds.
        avisNew = avis.a("latest").objets().filter { av ->
            newIdsSet.contains(av.opt("id")?.toString())
        }
    }
    if (avisNew.isEmpty() && newCount > 0) {
        // Toujours rien → on prend les newCount premiers de la tranche latest[].
        avisNew = avis.a("latest").objets().take(newCount)
    }
    // Unrated entries are dropped, so the list can be empty while newAt is still returned.
    avisNew = avisNew.filter { (it.i("stars") ?: 0) > 0 }  // seulement les avis notés
        .sortedBy { it.optString("dateAbs") }  // ordre chrono
    // optInt returns 0 when "total" is absent, so this Int is never null.
    return Triple(newAt, avisNew, avis.optInt("total"))
}
