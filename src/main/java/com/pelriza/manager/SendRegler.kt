package com.pelriza.manager

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/** Lance l'envoi d'un réglage de fermeture dans [portee]. */
fun regler(portee: CoroutineScope, restaurantId: String,
           fState: MutableState<JSONObject?>, messageState: MutableState<String?>,
           c: Map<String, Any>) {
    // Returns at once; the outcome arrives only through fState and messageState.
    portee.launch { sendRegler(restaurantId, c, fState, messageState) }
}

/** Ajoute ou retire un jour de fermeture : la réponse du serveur est posée
 *  dans `fState`, l'erreur éventuelle dans `messageState`. */
suspend fun sendRegler(restaurantId: String, c: Map<String, Any>,
                       fState: MutableState<JSONObject?>, messageState: MutableState<String?>) {
    try {
        // On success the whole closures object is replaced and any earlier error message is
        // cleared.
        fState.value = Api.obj(
            "api/manager/restaurants/$restaurantId/fermetures", "POST", c)
        messageState.value = null
    } catch (e: Exception) {
        // Any failure keeps the previous fState. A null exception message leaves no message shown.
        messageState.value = e.message
    }
}
