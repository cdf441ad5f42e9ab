/*
 * Shows the remaining chores from aFaire, one row per task, or a short congratulation when the
 * list is empty. menageViewLigne draws each row from that task together with the day auj, the
 * valideur flag and the shared states and callbacks. This class itself only sets the order and the
 * spacing of the rows.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class MenageTasksSection(
    private val aFaire: List<JSONObject>,
    private val auj: String,
    private val menuPour: MutableState<JSONObject?>,
    private val prendre: (Boolean) -> Unit,
    private val portee: CoroutineScope,
    private val url: String,
    private val photoObligatoire: MutableState<Boolean>,
    private val photoPour: MutableState<JSONObject?>,
    private val prenom: MutableState<String>,
    private val taches: MutableState<List<JSONObject>>,
    private val choix: MutableState<List<JSONObject>>,
    private val equipe: MutableState<List<String>>,
    private val message: MutableState<String?>,
    private val echecs: MutableState<Int>,
    private val valideur: Boolean,
    private val lieuDe: MutableState<JSONObject?>,
    private val photosDe: MutableState<JSONObject?>
) {
    @Composable
    fun ColumnScope.Content() {
                    // On an empty list the message is shown and the loop below draws nothing.
                    if (aFaire.isEmpty()) {
                        Text("Rien à faire. Bravo !", color = Palette.vert, modifier = Modifier.padding(16.dp))
                    }
                    // Rows keep aFaire's order, and separators appear only from the second row on.
                    aFaire.forEachIndexed { i, t ->
                        if (i > 0) SeparateurKP(marge = 60)
                        menageViewLigne(auj, menuPour, prendre, portee, url, photoObligatoire, photoPour, prenom, taches, choix, equipe, message, echecs, valideur, lieuDe, photosDe, t)
                    }
    }
}
