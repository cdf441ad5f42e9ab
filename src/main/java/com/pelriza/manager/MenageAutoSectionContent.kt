/*
 * Renders the automatic cleaning settings as three rows inside a Column, followed by a note for
 * the user. The on/off state and the draw time are read from the mv JSON object, while the task
 * limit arrives separately as maxi. Neither the switch nor the count buttons change local state.
 * Each sends a one-key map to reglerMenageAuto, so the display only moves once the caller supplies
 * new values. Picking the time only sets the heureSaisie flag.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Settings section for the automatic cleaning draw: on/off switch, maximum task count and draw time.
class MenageAutoSectionContent(
    private val mv: JSONObject,
    private val portee: CoroutineScope,
    private val restoId: String,
    private val m: MutableState<JSONObject?>,
    private val message: MutableState<String?>,
    private val maxi: Int,
    private val heureSaisie: MutableState<Boolean>,
) {
    /**
     * An extension on ColumnScope, so it can only be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "Ménage automatique", Modifier.weight(1f), fontSize = 16.sp,
            )
            // optBoolean gives false when "actif" is absent, so the switch then shows off; the
            // toggled value goes straight into the map sent, not into local state.
            Switch(
                checked = mv.optBoolean("actif"),
                onCheckedChange = {
                    reglerMenageAuto(
                        portee, restoId, m, message,
                        mapOf("actif" to it),
                    )
                },
            )
        }
        SeparateurKP(16)
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "Au maximum : $maxi", Modifier.weight(1f), fontSize = 16.sp,
            )
            TextButton({
                // The guard keeps the limit at 1 or more: with maxi 2 a tap sends 1, and with maxi
                // 1 the tap does nothing.
                if (maxi > 1) {
                    reglerMenageAuto(
                        portee, restoId, m, message,
                        mapOf("maxi" to maxi - 1),
                    )
                }
            }) {
                Text("−")
            }
            TextButton({
                // maxi + 1 is computed from the constructor value, so two taps before a reload
                // both send the same number, for example 4 when maxi is 3.
                reglerMenageAuto(
                    portee, restoId, m, message,
                    mapOf("maxi" to maxi + 1),
                )
            }) {
                Text("+")
            }
        }
        SeparateurKP(16)
        // A tap only raises heureSaisie; the time shown is mv's "heure" string and is not edited
        // here.
        LigneKP(
            "Heure du tirage", mv.optString("heure"), Icons.Filled.Schedule,
            Palette.bleu, false, onClick = { heureSaisie.value = true },
        )
        // The draw rules this note describes are not computed anywhere in this class.
        Text(
            "Chaque jour à cette heure, les tâches sont ajoutées au " +
                    "ménage du jour sur la tablette : d'abord celles " +
                    "prévues ce jour-là (le jour que tu as choisi, ou " +
                    "celui où l'équipe la fait le plus souvent), puis " +
                    "les autres au hasard. Le tirage remplit un temps " +
                    "calculé tout seul : peu de temps quand la masse " +
                    "salariale prévue est dans l'objectif, plus quand " +
                    "elle le dépasse ou que la journée s'annonce " +
                    "calme. Chaque tâche a sa durée (estimée par " +
                    "l'IA) : pas quatre grosses tâches d'un coup.",
            Modifier.padding(
                start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp,
            ),
            color = KP.gris, fontSize = 12.sp,
        )
    }
}
