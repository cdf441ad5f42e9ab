package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Enregistre (POST) le fournisseur en cours d'édition, ou le supprime (DELETE) si
 *  [supprimer], reprend la réponse dans la liste puis ferme le formulaire ; les erreurs
 *  sont ignorées. */
internal suspend fun fournisseursEnregistrer(
    supprimer: Boolean,
    restoId: String,
    corps: Map<String, Any?>,
    edition: MutableState<JSONObject?>,
    maj: (JSONObject) -> Unit,
    liste: MutableState<List<JSONObject>>,
    nouveau: MutableState<Boolean>,
) {
    try {
        val cur = edition.value
        // DELETE needs a supplier under edition; otherwise the POST is sent, with an id only when
        // editing.
        val r = if (supprimer && cur != null)
            Api.obj("api/commandes/$restoId/fournisseurs/${cur.optString("id")}", "DELETE")
        else
            Api.obj(
                "api/commandes/$restoId/fournisseurs", "POST",
                corps + if (cur != null) mapOf("id" to cur.optString("id")) else emptyMap(),
            )
        fournisseursPrendre(maj, liste, r)
        // Reached only on success, so on error the form stays open with its values.
        nouveau.value = false; edition.value = null
    } catch (_: Exception) {}
}

/** Reprend la liste des fournisseurs de la réponse [r] et passe la réponse au parent. */
internal fun fournisseursPrendre(maj: (JSONObject) -> Unit, liste: MutableState<List<JSONObject>>, r: JSONObject) {
    liste.value = r.a("fournisseurs").objets(); maj(r)
}
