/*
 * Renders one module's Telegram switch and saves each change in a coroutine.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun TelegramViewToggleContent(settings: JSONObject, key: String, scope: CoroutineScope, modele: ManagerModele, state: MutableState<String?>) {
            val enabled = boolMap(settings, "telegram")[key] == true
            // The callback is rebuilt only when scope, settings, key or modele change; each toggle
            // launches toggleTelegram in scope without waiting for it.
            val onToggle = remember<(Boolean) -> Unit>(scope, settings, key, modele) {
                { v: Boolean -> scope.launch { toggleTelegram(settings, key, v, modele, state) } }
            }
            InterrupteurKP(enabled, onToggle)
}
