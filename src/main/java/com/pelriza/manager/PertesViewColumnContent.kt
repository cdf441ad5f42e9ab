/*
 * Shows a search field and a list of candidate product names that the product chosen in the pertes
 * view can be linked to. When two or more characters are typed, the search runs over the whole
 * catalogue; otherwise the names nearest the chosen product are offered. Tapping a name clears
 * relierDe, sends relierPerte through pertesViewAct with the shared data and message states, and
 * writes a confirmation to info.
 */
package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun PertesViewColumnContent(
    donnees: JSONObject?,
    produitChoisi: String,
    rechercheLien: MutableState<String>,
    portee: CoroutineScope,
    restoId: String,
    relierDe: MutableState<String?>,
    donneesState: MutableState<JSONObject?>,
    message: MutableState<String?>,
    info: MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                ChampKP(rechercheLien.value, { rechercheLien.value = it }, "Chercher le bon produit")
                // If the data or its recherche entry is absent, the catalogue is empty, so only
                // the field and the note below are shown.
                val catalogue = donnees?.let { a(it, "recherche") }?.let { textes(it) } ?: emptyList()
                // Short searches fall back to the six closest matches of the product being linked
                val proposes = if (rechercheLien.value.trim().length >= 2)
                    trouverPerte(rechercheLien.value.trim(), catalogue)
                else trouverPerte(produitChoisi, catalogue).take(6)
                // The chosen product is removed after the six-item cut, so a short search lists
                // only five names when the product matches itself.
                proposes.filter { it != produitChoisi }.forEach { nom ->
                    Text(nom, color = Palette.bleu, fontSize = 16.sp,
                        modifier = Modifier.fillMaxWidth().clickable {
                            relierDe.value = null
                            pertesViewAct(portee, donneesState, message) { relierPerte(restoId, produitChoisi, nom) }
                            info.value = "« $produitChoisi » est relié à $nom"
                        }.padding(horizontal = 4.dp, vertical = 10.dp))
                }
                // This note stays visible whether or not any candidate is listed.
                Text("Les pertes déjà notées sous ce nom et les prochaines seront comptées avec le produit choisi.",
                    color = KP.gris, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
}
