/*
 * Keeps a JSONObject and a ManagerModele; invoking the panel composes TelegramView with both
 * unchanged.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

class TelegramPanel(
    private val json: JSONObject,
    private val modele: ManagerModele
) {
    @Composable
    operator fun invoke() {
        TelegramView(json, modele)
    }
}
