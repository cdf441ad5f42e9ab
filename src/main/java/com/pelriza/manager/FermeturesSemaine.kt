/*
 * Draws one row per entry of JOURS_SEMAINE, each with a switch that is on when that day is in
 * semaine, then a note about closed days. Toggling a switch builds a new day list and passes it
 * under the key "semaine" to regler, together with the scope, rid, f and message from the
 * constructor. semaine is only read here, so the switches follow whatever list the constructor
 * received.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class FermeturesSemaine(
    private val semaine: List<String>,
    private val portee: kotlinx.coroutines.CoroutineScope,
    private val rid: String,
    private val f: MutableState<JSONObject?>,
    private val message: MutableState<String?>,
) {
@Composable
    fun ColumnScope.Content() {
        JOURS_SEMAINE.forEachIndexed { index, jour ->
            if (index > 0) SeparateurKP(16)
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the first character is capitalised, so "lundi" becomes "Lundi"; an empty
                // string is kept as is, which avoids reading jour[0].
                val label = if (jour.isEmpty()) jour else jour[0].uppercase() + jour.substring(1)
                Text(text = label, modifier = Modifier.weight(1f), fontSize = 16.sp)
                val estFerme = jour in semaine
                Switch(
                    checked = estFerme,
                    onCheckedChange = onCheckedChange@{
                        // Removes every copy of jour, then adds it once if the switch is turned
                        // on: with semaine [lundi, mardi], turning mardi off gives [lundi], and
                        // turning jeudi on gives [lundi, mardi, jeudi].
                        val l: List<String> = semaine.filter { it != jour } +
                            (if (it) listOf(jour) else emptyList<String>())
                        regler(portee, rid, f, message, mapOf("semaine" to l))
                    }
                )
            }
        }
        Text(
            text = "Ces jours-là : pas de ménage tiré, pas d'alerte de la borne, et les statistiques ne les comptent pas comme des journées sans vente.",
            modifier = Modifier.padding(
                start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp
            ), color = KP.gris, fontSize = 12.sp
        )
    }
}
