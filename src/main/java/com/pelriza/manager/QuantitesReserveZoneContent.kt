/*
 * Draws one reserve zone's items as rows inside a Compose column. The class is called like a
 * composable ColumnScope lambda (invoke), so the caller's state holders are kept as fields. The shared
 * edition flag picks the layout: normally each row shows a counter whose changes go to envoyer; in
 * edit mode each row gets a delete button, and a last row lets the user add an item. nouveaux
 * keeps each zone's unsent text, keyed by zone name.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class QuantitesReserveZoneContent(
    private val reserve: JSONObject,
    private val scope: CoroutineScope,
    private val rid: String,
    private val edition: MutableState<Boolean>,
    private val aSupprimer: MutableState<JSONObject?>,
    private val quantites: MutableState<JSONObject?>,
    private val message: MutableState<String?>,
    private val nouveaux: SnapshotStateMap<String, String>,
) {
    @Composable
    operator fun invoke(colonne: ColumnScope) {
        // The zone name keys the nouveaux draft map and is sent as "zone" when an item is added.
        val zone = reserve.optString("nom")
        objets(a(reserve, "items")).forEachIndexed { index, item ->
            if (index > 0) SeparateurKP(16)
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping delete only stores the item in aSupprimer; nothing is removed here.
                if (edition.value) IconButton({ aSupprimer.value = item }) { Text("🗑️") }
                Column(Modifier.weight(1f)) {
                    Text(item.optString("name"), fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    val auto = i(item, "auto")
                    val cible = i(item, "cible")
                    // Today's figure shows only when both values exist and differ; if the factor
                    // is missing, the multiplier reads 1.0, so auto 6 with cible 4 shows "×1.0".
                    if (auto != null && cible != null && auto != cible)
                        Text("aujourd'hui : $auto (ventes ×${virgule(d(item, "facteur") ?: 1.0)})",
                            fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Palette.bleu)
                    else
                        Text("minimum à avoir en haut", color = KP.gris, fontSize = 12.sp)
                }
                if (!edition.value) {
                    // A missing cible starts the counter at 0, and each new count is sent with the
                    // item's id.
                    CompteurKP(i(item, "cible") ?: 0) { envoyer(scope, rid, quantites, message,
                        mapOf("id" to item.optString("id"), "cible" to it)) }
                }
            }
        }
        if (edition.value) {
            SeparateurKP(16)
            // Saisie d'un nouvel article pour cette zone
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A zone with no draft reads as empty, so each zone's field starts blank and keeps
                // its own text.
                val saisie = nouveaux[zone] ?: ""
                ChampKP(saisie, { nouveaux[zone] = it }, "Nouvel article", Modifier.weight(1f))
                IconButton({
                    val nom = saisie.trim()
                    // After trimming, names shorter than two characters are ignored, the same rule
                    // that enables the button. A new item is sent with cible 1, and the draft is
                    // then cleared.
                    if (nom.length >= 2) {
                        envoyer(scope, rid, quantites, message,
                            mapOf("action" to "ajouter", "zone" to zone, "name" to nom, "cible" to 1))
                        nouveaux[zone] = ""
                    }
                }, enabled = saisie.trim().length >= 2) {
                    Text("➕", fontSize = 16.sp, color = Palette.rouge, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
