package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max

/**
 * Carte « DIRECT » : états midi/soir/journée/hier.
 */
internal class CarteDirectContent(
    private val mo: JSONObject,
    private val x: JSONObject,
    private val masseD: MutableState<JSONObject?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (mo.s("etat") == "midi") Icons.Filled.WbSunny else Icons.Filled.NightsStay,
                null,
                tint = if (mo.s("etat") == "midi") Palette.orange else Palette.bleu,
                modifier = Modifier.size(16.dp),
            )
            Text(" " + mo.optString("titre"), color = KP.gris, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        val ca = mo.i("ca") ?: 0
        val nbTickets = mo.i("n")
        val ca7 = mo.o("avant")?.i("ca") ?: 0
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(euros(ca), fontSize = 34.sp, fontWeight = FontWeight.Black, maxLines = 1)
            // With no positive takings last week there is no baseline, so Delta gets null instead
            // of a zero divisor.
            Delta(ca.toDouble(), if (ca7 > 0) ca7.toDouble() else null)
        }
        // Masse salariale du jour (sauf « hier »), avec l'estimation « ce soir » le midi.
        val mas = masseD.value?.o("aujourdhui")
        // A null pourcentage is excluded because optDouble would turn it into NaN.
        if (mo.s("etat") != "hier" && mas != null && mas.optInt("cout") > 0 && !mas.isNull("pourcentage")) {
            val mete = mas.optDouble("pourcentage")
            // Falls back to an 18 % target when cible is null.
            val ce = masseD.value?.let { if (it.isNull("cible")) 18.0 else it.optDouble("cible") }
            val caCard = x.o("aujourdhui")?.optInt("ca") ?: 0
            val sem = x.o("semaineDerniere")
            // Takings last week made after this same hour, floored at 0 so a later total below the
            // same-hour figure never lowers the projection.
            val restant = max(0, (sem?.o("total")?.optInt("ca") ?: 0) - (sem?.o("memeHeure")?.optInt("ca") ?: 0))
            // Only shown at midi; caCard > 0 guards the division above.
            val pro = if (mo.s("etat") == "midi" && caCard > 0 && mas.optInt("ca") > 0)
                // Scales today's payroll ratio by the expected full-day takings. For example, cost
                // 300 on 1000 gives 30 %; with caCard 1000 and 500 still expected, takings reach
                // 1500 and the estimate drops to 20 %.
                mas.optInt("cout") * 100.0 / (mas.optInt("ca").toDouble() * (caCard + restant) / caCard)
            else null
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "MS ${texteMasse(mete)}",
                    color = couleurMasse(mete, ce),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                )
                // The arrow and estimate are hidden when they differ from the current ratio by
                // less than 0.1 point.
                if (pro != null && abs(pro - mete) >= 0.1) {
                    Text(
                        if (pro < mete) "  ↘  " else "  ↗  ",
                        color = KP.gris,
                        fontSize = 15.sp,
                    )
                    Text(
                        texteMasse(pro),
                        color = couleurMasse(pro, ce),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text("  estimée ce soir", color = KP.gris, fontSize = 13.sp)
                }
            }
        }
        // Hors « journée » : CA du jour comparé à la semaine dernière à la même heure.
        if (mo.s("etat") != "journee") {
            val jTaux = x.o("aujourdhui")
            val s7r = x.o("semaineDerniere")
            val smeme = s7r?.o("memeHeure")?.optInt("ca") ?: 0
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = KP.trait)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.vert))
                Text("Aujourd'hui en cours", color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(euros(jTaux?.optInt("ca") ?: 0), fontSize = 22.sp, fontWeight = FontWeight.Black)
                // Same rule: a zero same-hour figure last week gives no comparison.
                Delta((jTaux?.optInt("ca") ?: 0).toDouble(), if (smeme > 0) smeme.toDouble() else null)
            }
        }
    }
}
