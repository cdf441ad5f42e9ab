package com.pelriza.manager

import org.json.JSONObject

// Accepter une suggestion
suspend fun acceptSuggestion(restoId: String, id: String, sg: JSONObject) =
    Api.obj("api/livraisons/$restoId/$id/suggestions/${sg.optInt("id")}", "POST", mapOf("action" to "accepter"))
