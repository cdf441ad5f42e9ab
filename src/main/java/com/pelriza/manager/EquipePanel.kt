/*
 * Keeps a JSONObject and a ManagerModele; invoking the panel composes EquipeView with the JSON and
 * the model's restos.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

class EquipePanel(
    private val json: JSONObject,
    private val modele: ManagerModele
) {
    @Composable
    operator fun invoke() {
        EquipeView(json, modele.restos)
    }
}
