/*
 * Shows up to 30 entries from the "descentes" array of the model's suivi object. Each entry is a
 * header row (who, day and service, end time) above its text. An empty list shows a hint instead.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ═══════════════════════════════════════════════════════════════════
 *  Réserve → Sous-onglet « DESCENTES » (suivi.descentes)
 * ═══════════════════════════════════════════════════════════════════
 */
class ReserveDescentesSection(private val m: ReserveModele) {

    @Composable
    fun ColumnScope.Content() {
        val descentes = objets(m.suivi?.a("descentes"))
        if (descentes.isEmpty()) {
            Text("Rien de noté pour l'instant : « Je descends » puis « J'ai fini » enregistre qui est " +
                "descendu et ce qui a été oublié.", Modifier.padding(16.dp), color = KP.gris, fontSize = 13.sp)
        }
        // Only the first 30 entries are drawn, in array order; any beyond are skipped.
        descentes.take(30).forEachIndexed { i, d ->
            if (i > 0) SeparateurKP(16)
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A missing or empty "par" shows as "?".
                    Text(d.s("par")?.takeIf { it.isNotEmpty() } ?: "?", color = Palette.bleu, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // listOfNotNull drops an absent day or service, so one present value shows
                    // alone and none leaves just the dot.
                    Text("  · " + listOfNotNull(d.s("jour"), d.s("service")).joinToString(" "),
                        Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // optLong gives 0 when "fin" is missing, which formats as the epoch in the
                    // device time zone.
                    Text(SimpleDateFormat("d MMM HH:mm", Locale.FRANCE)
                        .format(Date(d.optLong("fin"))), color = KP.gris, fontSize = 12.sp)
                }
                val oublies = objets(d.a("oublies"))
                // The text turns Palette.orange only when "oublies" holds at least one object.
                Text(d.s("texte").orEmpty(),
                    color = if (oublies.isNotEmpty()) Palette.orange else KP.gris, fontSize = 13.sp)
            }
        }
    }
}
