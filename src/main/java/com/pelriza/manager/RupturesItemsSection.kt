/*
 * Draws one block per entry of actifs, each showing a block icon, the display name from nomB, a
 * reason line and a horizontally scrollable row of three actions. The actions pass the shared
 * MutableState holders on: one launches verifyBorne in portee, one calls raisonPour with a fixed
 * reason, and one only writes the item's name into menuBorne so other code can open the reason
 * choice. The section itself writes no state besides menuBorne.
 */
package com.pelriza.manager

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ColumnScope.RupturesItemsSection(
    actifs: List<JSONObject>,
    nomB: (String) -> String,
    portee: CoroutineScope,
    url: String,
    prenom: MutableState<String>,
    info: MutableState<String?>,
    d: MutableState<JSONObject?>,
    message: MutableState<String?>,
    menuBorne: MutableState<String?>
) {
    // Separators go only between blocks, never before the first, and an empty list draws nothing.
    actifs.forEachIndexed { idx, item ->
        if (idx > 0) SeparateurKP(16)
        val reason = item.o("reason")
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Icône de blocage puis le nom, en grand et en gras.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The description is null because the name text beside the icon already carries
                // the meaning.
                Icon(Icons.Filled.Block, contentDescription = null, modifier = Modifier.size(18.dp), tint = Palette.rouge)
                Spacer(Modifier.width(6.dp))
                Text(nomB(item.optString("name")), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            // La raison juste dessous (ou un texte par défaut tant que personne n'en a donné une).
            val texteRaison = if (reason != null) {
                // A reason object without text falls back to the same default message as a missing
                // reason.
                val t = reason.s("text")
                if (t != null) {
                    // The author suffix is added only when "by" is present and non-empty: text
                    // "rupture" with by "chef" gives "Raison : rupture (chef)", while an empty or
                    // missing "by" gives "Raison : rupture".
                    val par = reason.s("by")?.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""
                    "Raison : $t$par"
                } else "Pas encore de raison donnée"
            } else "Pas encore de raison donnée"
            // Orange marks only a fully missing reason. A reason object without text still shows
            // the default message, but in grey.
            val couleurRaison = if (reason == null) Palette.orange else KP.gris
            Text(texteRaison, fontSize = 13.sp, color = couleurRaison)
            // Tous les boutons, l'un à côté de l'autre (rangée défilable si besoin).
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lance la vérification de l'article en arrière-plan
                BoutonKP("Activé : vérifier", Palette.vert, onClick = { portee.launch { verifyBorne(url, item, prenom, info, d, message) } })
                // Réponse rapide, sans écrire de raison : une raison prédéfinie est envoyée.
                BoutonKP("Pas vendu jusqu'à nouvel ordre", KP.gris, onClick = { raisonPour(portee, url, prenom, d, message, item.optString("name"), "Volontaire, jusqu'à nouvel ordre") })
                // Ouvre le choix de raison pour cet article
                BoutonKP("Raison", KP.gris, onClick = { menuBorne.value = item.optString("name") })
            }
        }
    }
}
