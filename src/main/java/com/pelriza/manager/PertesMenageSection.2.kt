package com.pelriza.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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

/**
 * Contenu de la section ménage : nombre de tâches à tirer, masse salariale
 * prévue, raisons, tâches prévues, dernier tirage et bouton de tirage.
 */
private class PertesMenageSection(
    val summary: JSONObject,
    val lastDraw: JSONObject,
    val taches: List<String>,
    val portee: CoroutineScope,
    val restoId: String,
    val info: MutableState<String?>,
    val dataState: MutableState<JSONObject?>,
    val message: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Tâches à tirer", fontSize = 16.sp, modifier = Modifier.weight(1f))
            // optInt falls back to 0, so a missing count shows as 0.
            Text(summary.optInt("nombre").toString(), fontSize = 22.sp,
                fontWeight = FontWeight.Black)
        }
        // Ligne affichée seulement si le serveur fournit la masse salariale prévue
        if (!summary.isNull("msPrevue")) {
            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                Text("Masse salariale prévue", modifier = Modifier.weight(1f))
                // isNull is true for a missing key as well as a JSON null; checking it first
                // passes null, meaning no target, instead of the NaN that optDouble would give.
                val cible = if (summary.isNull("cible")) null else summary.optDouble("cible")
                val couleur = couleurMasse(summary.optDouble("msPrevue"), cible)
                Text(texteMasse(summary.optDouble("msPrevue")), color = couleur)
            }
        }
        textes(a(summary, "raisons")).forEach {
            Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                color = KP.gris, fontSize = 13.sp) }
        objets(a(summary, "prevues")).forEach {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                Text(it.optString("tache"), color = Palette.vert,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Text(it.optString("raison"), color = KP.gris,
                    fontSize = 12.sp) } }
        val dernierJSON = o(lastDraw, "dernier")
        // Stays null when there is no last-draw object or it yields no task list, which hides the
        // line below.
        val dernierTaches = dernierJSON?.let { a(it, "taches") }?.let { textes(it) }
        // The line needs both the task list and the day. An empty list still shows as "aucune
        // tâche", so a draw that picked nothing stays visible.
        if (dernierTaches != null && s(lastDraw, "dernierJour") != null) {
            Text("Dernier tirage (${s(lastDraw, "dernierJour")}) : " +
                    (if (dernierTaches.isEmpty()) "aucune tâche"
                    else dernierTaches.joinToString(", ")),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = KP.gris, fontSize = 13.sp) }
        // Tirage à la demande, possible seulement s'il y a des tâches
        Box(modifier = Modifier.padding(16.dp)) {
            // With no tasks to draw, the button stays disabled and nothing is launched.
            BoutonKP("Tirer maintenant", enabled = taches.isNotEmpty()) {
                portee.launch { tirerMenage(restoId, info,
                    portee, dataState, message) } }
        }
    }
}
