/*
 * Renders a team-meal list from the "jours" array of a JSON object, with one block per day showing
 * a French long-form date and one line each for midi and soir. The caller's `service` lambda
 * formats each service line from a label and a possibly null service object. An empty list shows
 * only a placeholder message.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/** Liste des jours de repas d'équipe ; `service` met en forme le détail d'un service (midi ou soir). */
@Composable
internal fun ColumnScope.RepasEquipeViewJours(rv: JSONObject, service: (String, JSONObject?) -> String) {
    val jours = objets(rv.a("jours"))
    if (jours.isEmpty()) Text(
        "Aucun repas noté sur cette période.",
        color = KP.gris, fontSize = 14.sp,
        modifier = Modifier.padding(16.dp),
    )
    jours.forEachIndexed { i, j ->
        if (i > 0) SeparateurKP(16)
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            // date du jour en toutes lettres, avec majuscule initiale ; brute si illisible
            val dateLabel = try {
                // If the "jour" text cannot be parsed as an ISO date, the catch below shows that
                // text unchanged instead of dropping the day.
                LocalDate.parse(j.optString("jour"))
                    .format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRANCE))
                    .let { it.replaceFirstChar { c -> c.uppercase() } }
            } catch (e: Exception) {
                j.optString("jour")
            }
            Text(dateLabel, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // optJSONObject yields null when the key is absent or is not an object, so `service`
            // must accept null.
            Text(service("Midi", j.optJSONObject("midi")),
                color = KP.gris, fontSize = 13.sp)
            Text(service("Soir", j.optJSONObject("soir")),
                color = KP.gris, fontSize = 13.sp)
        }
    }
}
