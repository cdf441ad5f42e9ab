/*
 * Renders the list of requests to review as one card per JSONObject, followed by a fixed
 * explanation of the actions. "Ajouter" and "Relier à…" only store the request in the shared
 * ajouter or relier state, which the caller watches. Refusing and the suggested link call agir
 * directly, passing it the scope, URL, error state and apres callback. Any message held in erreur
 * is shown above the cards.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Contenu du bloc des demandes : une fiche par demande à examiner, puis une explication des actions. */
class DemandesBlocContent(
  private val demandes: List<JSONObject>,
  private val erreur: MutableState<String?>,
  private val portee: CoroutineScope,
  private val url: String,
  private val apres: () -> Unit,
  private val ajouter: MutableState<JSONObject?>,
  private val relier: MutableState<JSONObject?>,
) {
  /**
   * As an extension on ColumnScope, it can only be called from inside a Column, and its cards
   * become that Column's children.
   */
  @Composable
  fun ColumnScope.Content() {
    erreur.value?.let { Box(Modifier.padding(16.dp)) { MessageErreur(it) } }

    // Separators go only between cards, so n requests give n−1 separators; an empty list shows
    // just the closing explanation.
    demandes.forEachIndexed { i, d ->
      if (i > 0) SeparateurKP(16)
      // Only "soon" and "stop" get their own wording, and every other kind value falls back to "en
      // rupture".
      val quoi = when (d.s("kind")) { "soon" -> "bientôt en rupture"; "stop" -> "on ne vend plus"; else -> "en rupture" }
      Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("« ${d.optString("name")} »", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // For example, kind "soon" with reste "3" reads "… veut le mettre bientôt en rupture
        // (reste : 3)."; without a by value the sentence starts with "Un équipier".
        Text("${d.s("by") ?: "Un équipier"} veut le mettre $quoi" +
          (d.s("reste")?.let { " (reste : $it)" } ?: "") +
          ". Cette référence n'existe pas.", color = KP.gris, fontSize = 13.sp)
        // This shortcut appears only when an "ia" value exists, and it sends that value as "vers"
        // with the request.
        d.s("ia")?.let { suggestion ->
          BoutonKP("C'est « $suggestion » : relier", Palette.vert,
            onClick = { agir(portee, url, apres, erreur, "demande-relier", d, mapOf("vers" to suggestion)) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          // Each of the three buttons has weight 1f, so they share the row width equally.
          BoutonKP("Ajouter", modifier = Modifier.weight(1f), onClick = { ajouter.value = d })
          OutlinedButton(onClick = { relier.value = d }, modifier = Modifier.weight(1f).heightIn(min = 50.dp)) { Text("Relier à…") }
          // Refusing sends the request at once, with no confirmation and no extra parameters.
          OutlinedButton(onClick = { agir(portee, url, apres, erreur, "demande-refuser", d) }, modifier = Modifier.weight(1f).heightIn(min = 50.dp)) { Text("Refuser") }
        }
      }
    }

    Text("« Ajouter » crée la référence et la met en rupture. « Relier à… » met en rupture la " +
      "référence existante choisie et retient ce nom pour la prochaine fois.",
      modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
      color = KP.gris, fontSize = 12.sp)
  }
}
