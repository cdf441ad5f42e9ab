package com.pelriza.manager

import org.json.JSONObject

// Envoie un texte sur la commande liée à la livraison.
internal suspend fun commenterLivraison(restoId: String, id: String, t: String) =
    Api.obj("api/livraisons/$restoId/$id/commande", "POST", mapOf("texte" to t))
