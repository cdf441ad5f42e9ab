/*
 * Renders a product search for reporting stock-outs: a text field edits nouveau, and when q is
 * non-empty, names drawn from rup are matched against q. Each matched row reports its product
 * through definir with "rupture". When sorties already lists that product, the row is greyed out
 * and cannot be clicked. A last row offers to request adding q itself, again through definir, when
 * no shown match equals q.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

@Composable
internal fun ColumnScope.RupturesViewContent(
    q: String,
    rup: JSONObject?,
    sorties: List<JSONObject>,
    nouveau: MutableState<String>,
    d: MutableState<JSONObject?>,
    info: MutableState<String?>,
    message: MutableState<String?>,
    portee: CoroutineScope,
    url: String,
    prenom: MutableState<String>,
    equipier: Boolean
) {
    // The field writes straight into nouveau, while the list below reads the separately passed q.
    Box(Modifier.padding(12.dp), contentAlignment = Alignment.TopStart) {
        ChampKP(nouveau.value, { nouveau.value = it },
            "Chercher un produit (ex. tenders)")
    }

    // Nothing below is drawn while q is empty, so an empty query shows only the search field.
    if (q.isNotEmpty()) {
        // noms des références et favoris, sans vides ni doublons (casse ignorée)
        val produits = (referencesDe(rup).map { it.optString("name") } + textes(rup?.a("fav")))
            .filter { !it.isBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
        // The deduplication above keeps the first spelling, so a reference name wins over a
        // favourite that differs only in case, e.g. "Tenders" before "tenders". At most eight
        // matches are shown, in the order trouverPerte returns them.
        val trouves = trouverPerte(q, produits)
            .take(8)
        trouves.forEach { t ->
            val dejaSignale = sorties.any { it.optString("name").equals(t, true) }
            SeparateurKP(16)
            Row(
                Modifier.fillMaxWidth()
                    .clickable(enabled = !dejaSignale) {
                        // Clearing the field before calling definir resets the search once a
                        // product is reported.
                        nouveau.value = ""
                        definir(portee, url, equipier, prenom, info, d, message,
                            t, "rupture")
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(t, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Badge text, colour and 12% alpha background all follow the same flag: grey when
                // already reported, red otherwise.
                Text(
                    if (dejaSignale) "Déjà signalé" else "En rupture",
                    Modifier.clip(CircleShape)
                        .background((if (dejaSignale) KP.gris else Palette.rouge).copy(alpha = 0.12f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (dejaSignale) KP.gris else Palette.rouge,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // This checks only the shown matches, ignoring case: q "tenders" with a shown "Tenders"
        // hides the add row.
        val exact = trouves.any { it.equals(q, true) } // déjà connu
        if (!exact) {
            SeparateurKP(16)
            // Unlike a row click, this passes the raw q and aRetirer = true to definir.
            LigneKP("« $q » n'est pas dans la liste : demander de l'ajouter", null,
                Icons.Filled.AddComment, Palette.bleu, false,
                onClick = {
                    nouveau.value = ""
                    definir(portee, url, equipier, prenom, info, d, message,
                        q, "rupture", aRetirer = true)
                })
        }
    }
}
