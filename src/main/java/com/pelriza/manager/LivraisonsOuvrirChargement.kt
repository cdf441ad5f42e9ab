/*
 * Reloads the deliveries by handing the restaurant id and the list, message and orders states
 * straight to charger.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Rechargement lancé à l'ouverture d'une livraison.
internal suspend fun ouvrirChargement(
    restoId: String,
    listeState: MutableState<JSONObject?>,
    messageState: MutableState<String?>,
    commandesState: MutableState<JSONObject?>,
) {
    charger(restoId, listeState, messageState, commandesState)
}
