/*
 * Draws one bar per weekday from parJourSem, coloured against cible, and stores the tapped weekday
 * in choixSemaine. While a weekday is selected, it lists each entry of jours dated on that weekday
 * with its short date and the text of pct.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.Pair
import kotlin.Triple
import org.json.JSONObject

@Composable
internal fun ColumnScope.DetailMasseParJourCarte(
    parJourSem: List<Pair<Int, Double>>,
    jours: List<JSONObject>,
    cible: Double,
    choixSemaine: MutableState<Int?>,
    pct: (JSONObject) -> Double?,
) {
    Text("Par jour de la semaine", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    val barres = parJourSem.map { (j, v) -> Triple(NOMS_JOURS[j], v, couleurMasse(v, cible)) }
    // The highlighted bar is the one whose weekday equals the selection, or none when nothing
    // matches; tapping the selected bar again clears it.
    BarresSimples(barres, 140,
        or = parJourSem.indexOfFirst { it.first == choixSemaine.value }
        .takeIf { it >= 0 },
        surPointage = { i ->
            val j = parJourSem[i].first
            choixSemaine.value = if (choixSemaine.value == j) null else j
        })
    choixSemaine.value?.let { j ->
        // Les dates illisibles sont ignorées.
        val detail = jours
            .filter {
                try {
                    // ISO dayOfWeek runs from 1 (Monday) to 7, so Monday maps to 0; the second
                    // parse below only sees dates that passed this one.
                    LocalDate.parse(it.optString("date")).dayOfWeek.value - 1 == j
                } catch (e: Exception) {
                    false
                }
            }
            .joinToString(" · ") { "${court(LocalDate.parse(it.optString("date")))} ${texteMasse(pct(it))}" }
        Text("Les ${LONGS_JOURS[j]}s : $detail", color = KP.gris, fontSize = 12.sp)
    }
}
