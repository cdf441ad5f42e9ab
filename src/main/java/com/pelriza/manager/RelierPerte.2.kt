package com.pelriza.manager

import org.json.JSONObject

suspend fun relierPerte(restoId: String, de: String, n: String): JSONObject {
    // Sends de as the source name and n as the "vers" target.
    return Api.obj(
        "api/equipe/$restoId/pertes/relier", "POST", mapOf("de" to de, "vers" to n)
    )
}
