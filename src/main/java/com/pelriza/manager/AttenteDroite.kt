/*
 * Returns a lambda that draws one Carte whose title and sub-view follow the string in mode, so a
 * tap on the segments both updates mode and switches what is drawn. Every state is passed in and
 * read inside the lambda, so the caller owns it and changes to it recompose the card. "direct" and
 * "service" both use CourbeService, "comparer" uses Comparaison, and any other value, including
 * "tableau", falls to Tableau.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal fun attenteDroite(
  ng: JSONObject,
  habituel: List<Pair<Double, Double>>,
  enService: Boolean,
  mode: MutableState<String>,
  miseAJour: MutableState<Boolean>,
  commandes: MutableState<List<JSONObject>>,
  objectif: MutableDoubleState,
  orange: MutableDoubleState,
  maintenantMs: MutableDoubleState,
  courbes: MutableState<List<JSONObject>>,
  choisis: MutableState<List<String>>,
  d: MutableState<JSONObject?>,
  // Couleur d'une attente selon l'objectif et le seuil orange
  couleurPour: (Double) -> Color
): @Composable() ColumnScope.() -> Unit = {
        Carte {
          // Titre selon le mode, + état du rafraîchissement
          Row(verticalAlignment = Alignment.Bottom) {
            // A mode outside the three named ones gets the live or plain wait title, depending on
            // enService.
            Text(
              when (mode.value) { "tableau" -> "Commandes"; "service" -> "Tout le service"; "comparer" -> "Comparaison de services"; else -> if (enService) "Attente en direct" else "Attente" },
              fontSize = 17.sp, fontWeight = FontWeight.Bold
            )
            Text("  minutes", color = KP.gris.copy(alpha = 0.7f), fontSize = 12.sp)
            // The weighted Spacer pushes the spinner and its label to the row's right edge, and
            // both show only while miseAJour is true.
            if (miseAJour.value) { Spacer(Modifier.weight(1f)); CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp); Text(" Mise à jour…", color = KP.gris.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
          }
          Spacer(Modifier.height(10.dp))
          Segments(listOf("direct" to "Direct", "service" to "Service", "comparer" to "Comparer", "tableau" to "Tableau"), mode.value) { mode.value = it }
          Spacer(Modifier.height(12.dp))
          if (mode.value == "direct" || mode.value == "service") {
            // A missing firstOrderWaitMin is passed as 0.0, and the boolean is true only in
            // "direct" mode.
            CourbeService(ng, habituel, commandes.value, objectif.doubleValue, ng.d("firstOrderWaitMin") ?: 0.0, mode.value == "direct", maintenantMs.doubleValue)
          } else if (mode.value == "comparer") {
            // Tapping a selected key removes it. Otherwise the key is appended, and once three are
            // chosen the oldest is dropped first, so [a, b, c] plus d gives [b, c, d].
            Comparaison(ng, courbes.value, choisis.value, objectif.doubleValue) { k -> choisis.value = if (choisis.value.contains(k)) choisis.value - k else (if (choisis.value.size >= 3) choisis.value.drop(1) else choisis.value) + k }
          } else {
            Tableau(commandes.value, d.value) { w -> couleurPour(w) }
          }
        }
}
