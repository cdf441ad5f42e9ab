/*
 * Draws one Compose section listing task names from taches, each with the days read from mv under
 * "jours" or, failing that, a day under "appris". Tapping a row only writes that task's name into
 * jourDe and leaves the rest to the caller. Adding or removing a task builds a new full list and
 * passes it to reglerMenageAuto with portee, restoId, m and message. The two photo buttons call
 * prendre, and both are disabled while lecture is true.
 */
package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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

/**
 * Shows the task list with each task's chosen or learned day. Every change sends the whole
 * "taches" list through reglerMenageAuto, never a single added or removed item.
 */
class MenageAutoViewSection(private val mv: JSONObject, private val taches: List<String>, private val jourDe: MutableState<String?>, private val portee: CoroutineScope, private val restoId: String, private val m: MutableState<JSONObject?>, private val message: MutableState<String?>, private val lecture: MutableState<Boolean>, private val prendre: (Boolean) -> Unit, private val nouvelle: MutableState<String>) {
    @Composable
    fun ColumnScope.SectionNonPlanifiee() {
        val jours = mv.o("jours")
        val appris = mv.o("appris")
        // The index, not the name, drives both the separator and removal, so with a duplicated
        // name only the tapped copy is dropped.
        taches.forEachIndexed { i, t ->
            if (i > 0) SeparateurKP(16)
            val suggere = textes(jours?.a(t))
            val apprisJour = appris?.o(t)?.s("jour")
            Row(
                Modifier.clickable { jourDe.value = t }
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(t, fontSize = 15.sp)
                    // The listed days take precedence: the "appris" day is shown only when that
                    // list is empty, and a task with neither gets no second line.
                    if (suggere.isNotEmpty()) {
                        // Each day gets its first letter uppercased and they are joined with
                        // commas, e.g. ["dimanche", "lundi"] becomes "Dimanche, Lundi".
                        Text(
                            suggere.joinToString(", ") { it.replaceFirstChar(Char::uppercase) },
                            fontSize = 12.sp, color = Palette.bleu, fontWeight = FontWeight.SemiBold,
                        )
                    } else if (apprisJour != null) {
                        Text("appris : $apprisJour", fontSize = 12.sp, color = Palette.vert)
                    }
                }
                IconButton(onClick = {
                    // Retire la tâche de la liste
                    reglerMenageAuto(portee, restoId, m, message, mapOf("taches" to taches.filterIndexed { j, _ -> j != i }))
                }) {
                    Icon(Icons.Outlined.Close, contentDescription = "Retirer", tint = KP.gris, modifier = Modifier.size(18.dp))
                }
            }
        }
        Text(
            "Touche une tâche pour choisir son jour (ex. les étagères le dimanche). " +
                "Sans jour choisi, le jour où l'équipe la fait le plus souvent est appris tout seul.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            fontSize = 12.sp, color = KP.gris,
        )
        // The same lecture flag disables both photo buttons below, so no second read can be
        // started from here while this spinner shows.
        if (lecture.value) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("  Lecture de la photo… (1 à 2 minutes)", color = KP.gris)
            }
        }
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two buttons differ only in the boolean passed to prendre.
            BoutonKP("Liste papier en photo", enabled = !lecture.value, modifier = Modifier.weight(1f)) { prendre(false) }
            BoutonKP("Choisir une photo", enabled = !lecture.value, modifier = Modifier.weight(1f)) { prendre(true) }
        }
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChampKP(
                nouvelle.value, { nouvelle.value = it },
                "Nouvelle tâche (ex. Dégraisser la hotte)",
                Modifier.weight(1f),
            )
            // The trimmed name must have at least two characters, e.g. " a " trims to "a" and
            // keeps the button disabled. Names already in the list are not rejected, so they get
            // appended again.
            BoutonKP("Ajouter", enabled = nouvelle.value.trim().length >= 2, modifier = Modifier) {
                val nom = nouvelle.value.trim()
                // The field is cleared before reglerMenageAuto runs, so it empties even if the save fails.
                nouvelle.value = ""
                // taches itself is never changed here; the new list exists only in the map passed
                // to reglerMenageAuto.
                reglerMenageAuto(portee, restoId, m, message, mapOf("taches" to (taches + nom)))
            }
        }
    }
}
