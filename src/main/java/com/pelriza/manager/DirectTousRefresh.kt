/*
 * Replaces lignes with fresh sales for every restaurant and then sets charge to true, repeating
 * until the calling coroutine is cancelled.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject

// Rafraîchissement automatique toutes les 60 s.
internal suspend fun directTousRefresh(
    restos: List<JSONObject>, ecart: Int,
    lignes: MutableState<Map<String, JSONObject?>>, charge: MutableState<Boolean>,
) {
    while (true) {
        lignes.value = ventesDirectTous(restos, ecart)
        charge.value = true
        delay(60_000)
    }
}
