package com.pelriza.manager

import org.json.JSONObject

/** Supprime la photo d’une ligne : l’unique photo si pid < 0, sinon la photo pid. */
internal suspend fun deleteLignePhoto(restoId: String, id: String, x: JSONObject, pid: Int): JSONObject {
    // Negative pid uses the single-photo route; zero and above use photos/pid.
    val suffix = if (pid < 0) {
        "photo"
    } else {
        "photos/$pid"
    }
    // optInt yields 0 when x has no "id".
    return Api.obj("api/livraisons/$restoId/$id/lignes/${x.optInt("id")}/$suffix", "DELETE")
}
