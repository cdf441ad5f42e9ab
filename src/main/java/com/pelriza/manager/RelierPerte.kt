package com.pelriza.manager

import org.json.JSONObject

/** Envoie la liaison de la perte (libellé affiché) avec une cible vide. */
internal suspend fun relierPerte(
    restoId: String,
    x: JSONObject
): JSONObject =
    Api.obj(
        "api/equipe/$restoId/pertes/relier",
        "POST",
        mapOf("de" to x.optString("nom"), "vers" to "")
    )

suspend fun relierPerte(restoId: String, de: String, n: String): JSONObject {
    // Sends de as the source name and n as the "vers" target.
    return Api.obj(
        "api/equipe/$restoId/pertes/relier", "POST", mapOf("de" to de, "vers" to n)
    )
}
