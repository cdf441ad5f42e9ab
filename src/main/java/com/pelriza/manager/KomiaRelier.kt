package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Envoie les identifiants Komia au serveur.
 *  Si le serveur propose plusieurs établissements (`choix`), rien n'est relié : les choix sont
 *  retenus et il faut toucher à nouveau le bouton pour envoyer le shopId choisi. Sinon, l'état
 *  Komia est rechargé. */
suspend fun komiaRelier(
    rid: String,
    envoi: MutableState<Boolean>,
    message: MutableState<String?>,
    reussi: MutableState<Boolean>,
    email: MutableState<String>,
    mdp: MutableState<String>,
    choix: MutableState<List<JSONObject>>,
    shopId: MutableState<String?>,
    etat: MutableState<JSONObject?>,
) {
    envoi.value = true
    message.value = null
    reussi.value = false
    try {
        val corps = mutableMapOf<String, Any?>("email" to email.value.trim(), "motDePasse" to mdp.value)
        // shopId is sent only after an earlier reply returned choices, and the key is added even
        // when its value is null.
        if (choix.value.isNotEmpty()) corps["shopId"] = shopId.value
        val resultat = Api.obj("api/manager/restaurants/$rid/komia", "POST", corps)
        val choixRecus = objets(resultat.a("choix"))
        if (choixRecus.isNotEmpty()) {
            choix.value = choixRecus
            // A shop already picked is kept across replies. Otherwise the first choice is
            // preselected.
            if (shopId.value == null) shopId.value = choixRecus.first().optString("id")
            message.value = resultat.s("error") ?: "Choisis ton établissement, puis touche à nouveau le bouton."
        } else {
            // The password is cleared only on success, so the choice round can resend it.
            mdp.value = ""
            choix.value = emptyList()
            reussi.value = true
            message.value = "C'est relié. La masse salariale apparaît dans Statistiques d'ici quelques minutes (le temps de lire l'historique)."
            etat.value = Api.obj("api/manager/restaurants/$rid/komia")
        }
    } catch (e: Exception) {
        // On failure, choices and shopId stay as they were.
        message.value = e.message
    }
    envoi.value = false
}
