package com.pelriza.manager

import org.json.JSONObject

internal suspend fun FenetreAvisEnvoiRetour(
    url: String,
    v: Int,
    dep: JSONObject,
    bandeau: Bandeau,
    qui: String,
    fermer: () -> Unit,
) {
    try {
        Api.tabletteEnvoyer(
            url, "avis/retour",
            mapOf("scans" to v, "noms" to textes(dep.a("noms"))),
        )
        // With qui "Léa" and v = 2 this shows "Léa : 2 scans, merci !"; v = 0 shows "Retour noté".
        bandeau.montrer(
            if (v > 0) "${if (qui.isNotEmpty()) "$qui : " else ""}$v " +
                    "scan${if (v > 1) "s" else ""}, merci !"
            else "Retour noté"
        )
        fermer()
    } catch (e: Exception) {
        bandeau.montrer("Pas enregistré", ok = false)
    }
}
