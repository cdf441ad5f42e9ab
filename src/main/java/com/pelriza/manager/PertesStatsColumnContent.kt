/*
 * Draws a loss-analysis block in Compose from JSON data. It shows a header with the latest amount
 * and an evolution badge, then a Canvas bar chart of per-period costs with a dashed average line,
 * then a detail line for the tapped bar. The caller owns two MutableState values. `choisie` holds
 * the tapped bar index: the Canvas tap handler writes it, and it is read to highlight that bar and
 * to pick the detail row. `periode` selects the detail prefix. Summary figures come from `sv`, and
 * each bar is one JSONObject in `cases`, read through the keys `cout`, `libelle`, `nb` and
 * `enCours`.
 */
package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Bloc d'analyse des pertes : cartouche d'évolution, graphe en barres
 * avec ligne de moyenne et détail de la barre touchée.
 */
@Composable
internal fun ColumnScope.PertesStatsColumnContent(
    evo: Double?,
    noms: Pair<String, String>,
    sv: JSONObject,
    cases: List<JSONObject>,
    choisie: MutableState<Int?>,
    periode: MutableState<String>,
) {
        val evolution = evo
        val gris = KP.gris
        val rouge = Palette.rouge
        // Uses a ±1 dead band, so 1.5 gives "En hausse", -0.5 gives "Stable" and null gives "Pas
        // de comparaison". The badge colour and arrow below use the same thresholds, so all three
        // should be changed together.
        val tendance = when {
            evolution != null && evolution > 1 -> "En hausse"
            evolution != null && evolution < -1 -> "En baisse"
            evolution != null -> "Stable"
            else -> "Pas de comparaison"
        }
        // Keeps the scale top at least 1.0, so y() never divides by zero, and adds 10% headroom
        // above the tallest bar. For example, a highest cost of 200 gives 220, and an empty list
        // gives 1.1.
        val maxVal = Math.max(1.0, cases.maxOfOrNull { it.optDouble("cout") } ?: 1.0) * 1.1
        val moyenne = sv.optDouble("moyenne")
        val mesureur = rememberTextMeasurer()

        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // En-tête + cartouche d'analyse
                Row(verticalAlignment = Alignment.Bottom) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text("${noms.first} (${sv.optString("dernierLibelle")})", color = gris, fontSize = 13.sp)
                        Text(euros(sv.optDouble("dernier")), fontSize = 30.sp, fontWeight = FontWeight.Black)
                    }
                    if (evolution != null) {
                        val couleur = when {
                            // Rising losses are shown in red and falling losses in green.
                            evolution > 1 -> Palette.rouge; evolution < -1 -> Palette.vert; else -> gris
                        }
                        val fleche = when {
                            evolution > 1 -> "↗ "; evolution < -1 -> "↘ "; else -> "= "
                        }
                        // Shows the rounded absolute value, so -3.6 reads "↘ 4 %".
                        Text(
                            "$fleche${Math.round(Math.abs(evolution))} %",
                            color = couleur, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(couleur.copy(alpha = 0.18f))
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                        )
                    }
                }
                Text("$tendance par rapport à ${noms.second} (${euros(sv.optDouble("avantDernier"))})",
                    color = gris, fontSize = 13.sp)
                Text("En cours : ${euros(sv.optDouble("enCours"))}",
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

                // Graphe Canvas : barres + barre "en cours" + ligne de moyenne
                Canvas(Modifier.fillMaxWidth().height(220.dp)
                    .pointerInput(cases.size) {
                        // Touche une barre : retient son index
                        detectTapGestures { pos ->
                            val slot = (size.width - 40.dp.toPx()) / cases.size
                            // The slot width uses the same formula as the drawing, which maps a
                            // tap onto the drawn bar. A tap in the 40dp label gutter yields an
                            // index past the last bar, which clears the selection. The
                            // pointerInput key restarts this handler when the bar count changes.
                            val i = (pos.x / slot).toInt()
                            choisie.value = if (i in cases.indices) i else null
                        }
                    }) {
                    // Reserves 40dp on the right for the Y-axis labels and 18dp at the bottom for
                    // the X-axis labels.
                    val w = size.width - 40.dp.toPx()
                    val h = size.height - 18.dp.toPx()
                    // Maps a value to a pixel row, with 0 at the bottom (h) and maxVal at the top
                    // (0). For example, with h=200 and maxVal=220, a value of 110 gives 100.
                    fun y(v: Double) = h - (v / maxVal).toFloat() * h
                    val slot = w / cases.size

                    // grilles + libellés
                    listOf(0.0, maxVal / 2, maxVal / 1.1).forEach { g ->
                        drawLine(gris.copy(alpha = 0.25f), Offset(0f, y(g)), Offset(w, y(g)), 1f)
                        // The three grid lines sit at zero, at half the scale and at maxVal/1.1,
                        // which is the tallest bar itself (220/1.1 = 200). Their labels are
                        // truncated to whole euros.
                        ecrire(mesureur, "${g.toInt()} €", Offset(w + 4, y(g) - 7.dp.toPx()), gris, 10, false)
                    }
                    // barres (la période en cours est plus claire)
                    cases.forEachIndexed { i, c ->
                        val v = c.optDouble("cout")
                        // The in-progress test comes first, so a selected in-progress bar stays
                        // light at 0.4.
                        val alpha = when {
                            c.optBoolean("enCours") -> 0.4f
                            choisie.value == i -> 1f
                            else -> 0.8f
                        }
                        // Each bar fills the middle 70% of its slot, leaving 15% on each side, and
                        // rises from the baseline h up to y(v).
                        drawRoundRect(
                            rouge.copy(alpha = alpha),
                            Offset(i * slot + slot * 0.15f, y(v)),
                            Size(slot * 0.7f, h - y(v)), CornerRadius(4.dp.toPx()),
                        )
                    }
                    // ligne de moyenne
                    drawLine(gris, Offset(0f, y(moyenne)), Offset(w, y(moyenne)), 2f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)))
                    // libellés d'axe X (espacés si trop nombreux)
                    val pas = if (cases.size > 12) 5 else if (cases.size > 6) 2 else 1
                    // With 14 bars the step is 5, so labels appear at 0, 5 and 10, plus the last
                    // bar at 13.
                    cases.forEachIndexed { i, c ->
                        if (i % pas == 0 || i == cases.size - 1) {
                            // Each label starts at the left edge of its slot, 3px below the chart
                            // baseline.
                            ecrire(mesureur, c.optString("libelle"),
                                Offset(i * slot, 3 + h), gris, 10, false)
                        }
                    }
                }

                // Détail de la barre touchée (« Le … : X € · N perte(s) »)
                val detail = choisie.value?.let { cases.getOrNull(it) }
                // getOrNull drops a stale index left over from a longer earlier list.
                if (detail != null) {
                    // Any other period value gets no prefix.
                    val prefixe = when (periode.value) {
                        "jour" -> "Le "; "semaine" -> "Semaine du "; else -> ""
                    }
                    Text("$prefixe${detail.optString("libelle")} : " +
                        "${euros(detail.optDouble("cout"))} · ${detail.optInt("nb")} perte(s)" +
                        if (detail.optBoolean("enCours")) " (en cours)" else "",
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // Legend that explains the dashed average line and the lighter in-progress bar.
                Text("Pointillés : moyenne (${euros(moyenne)}). Barre claire : période en cours. " +
                    "Touche une barre pour le détail.", color = gris, fontSize = 12.sp)

        }
}
