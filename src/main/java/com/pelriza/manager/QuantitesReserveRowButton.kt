/*
 * Shows a bold red "Supprimer" button that, on click, sends a "supprimer" action with the item's
 * id through envoyer and then clears aSupprimer.
 */
package com.pelriza.manager

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun CoroutineScope.QuantitesReserveRowButton(rid: String, a: JSONObject, q: MutableState<JSONObject?>, message: MutableState<String?>, aSupprimer: MutableState<JSONObject?>) {
    // Inside the lambda, this is the CoroutineScope receiver, because onClick has no receiver of
    // its own.
    TextButton(onClick = {
        val action = mapOf("action" to "supprimer", "id" to a.optString("id"))
        envoyer(this, rid, q, message, action)
        aSupprimer.value = null
    }) { Text("Supprimer", fontWeight = FontWeight.Bold, color = Palette.rouge) }
}
