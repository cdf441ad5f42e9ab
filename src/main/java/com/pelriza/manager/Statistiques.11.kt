package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

// Performance index card: score gauge, one line per indicator and an optional weight setting.
@Composable
internal fun CarteIndice(
    stat: ServiceStat, objectifAttente: Double, masse: Double?, objectifMasse: Double,
    service: String, cle: String, reglable: Boolean
) {
    val lignes = mutableListOf<Triple<String, String, Int>>() // libellé, texte, indice 0..100
    // Loses 15 points per minute over the wait target and stays at 100 at or under it. Example:
    // target 10, wait 12.5 gives 100 − 37.5 = 62.5 before carteIndiceBorne.
    stat.attente?.let { lignes.add(Triple("Attente", minutesSecondes(it) + " min", carteIndiceBorne(100 - max(0.0, it - objectifAttente) * 15))) }
    // Loses 10 points per unit of payroll over its target.
    masse?.let { lignes.add(Triple("Masse salariale", texteMasse(it), carteIndiceBorne(100 - max(0.0, it - objectifMasse) * 10))) }
    // With neither indicator, the card is not drawn at all.
    if (lignes.isEmpty()) return
    // Keyed on cle so each key keeps its own stored weight, reloaded when cle changes. The default
    // of 0.5 weights both indicators equally.
    var poids by remember(cle) { mutableFloatStateOf(Api.prefs.getFloat("indicePoidsMS-$cle", 0.5f)) } // poids de la masse salariale (0 = que l'attente, 1 = que la masse salariale)
    var reglage by remember { mutableStateOf(false) }
    // Called on every slider move, so each step is written to the preferences.
    fun mettrePoids(p: Float) { poids = p; Api.prefs.edit().putFloat("indicePoidsMS-$cle", p).apply() }
    // Only a weighted mean when both indicators exist. lignes[0] is always the wait and lignes[1]
    // the payroll, given the order they are added. Example: 80 and 40 with poids 0.25 gives
    // 80·0.75 + 40·0.25 = 70. With one indicator the weight is ignored.
    val score = if (lignes.size == 2) carteIndiceBorne(lignes[0].third.toDouble() * (1 - poids) + lignes[1].third.toDouble() * poids) else lignes[0].third
    val (couleurScore, etiquette) = when {
        score >= 90 -> Palette.vert to "Dans les objectifs"
        score >= 70 -> Palette.bleu to "Proche des objectifs"
        score >= 40 -> Palette.orange to "À surveiller"
        else -> Palette.rouge to "Loin des objectifs"
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(KP.carte).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val w = 9.dp.toPx(); val pad = w / 2
                    // Full faint ring behind the score arc. Both arcs are inset by half the stroke
                    // width so the stroke is not clipped at the Canvas edges.
                    drawArc(color = couleurScore.copy(alpha = 0.18f), startAngle = 0f, sweepAngle = 360f, useCenter = false, topLeft = Offset(pad, pad), size = Size(size.width - w, size.height - w), style = Stroke(w))
                    // Starts at the top (-90°) and sweeps in proportion to the score, so a score
                    // of 70 draws 252°.
                    drawArc(color = couleurScore, startAngle = -90f, sweepAngle = 360f * score / 100, useCenter = false, topLeft = Offset(pad, pad), size = Size(size.width - w, size.height - w), style = Stroke(w, cap = StrokeCap.Round))
                }
                Text("$score", fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text("Indice de performance", color = KP.gris, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    if (reglable && lignes.size == 2)
                        Text(if (reglage) "Fermer" else "Régler", color = Palette.bleu, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { reglage = !reglage })
                }
                Text(etiquette, color = couleurScore, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                for ((libelle, texte, point) in lignes) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(if (point >= 100) Palette.vert else if (point >= 60) Palette.orange else Palette.rouge))
                        Text("  $libelle $service $texte", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // The label text picks which target is shown, so renaming "Attente"
                        // changes this branch.
                        val objTxt = if (point >= 100) "  dans l'objectif"
                        else "  objectif ${if (libelle == "Attente") "${objectifAttente.toInt()} min" else texteMasse(objectifMasse)}"
                        Text(objTxt, color = KP.gris, fontSize = 13.sp)
                    }
                }
            }
        }
        if (reglage && lignes.size == 2) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("Attente ${Math.round((1 - poids) * 100)} %", modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = if (poids < 0.5f) FontWeight.Bold else FontWeight.Normal)
                Text("Masse salariale ${Math.round(poids * 100)} %", fontSize = 13.sp, fontWeight = if (poids > 0.5f) FontWeight.Bold else FontWeight.Normal)
            }
            // 9 steps give 11 positions, 0.1 apart.
            Slider(value = poids, onValueChange = { mettrePoids(it) }, valueRange = 0f..1f, steps = 9)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("compte plus l'attente", modifier = Modifier.weight(1f), color = KP.gris, fontSize = 11.sp)
                // Tolerance rather than equality, since a float weight may not land exactly on
                // 0.5.
                if (Math.abs(poids - 0.5f) > 0.01f) {
                    Text("Remettre au milieu", color = Palette.bleu, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { mettrePoids(0.5f) }.padding(horizontal = 8.dp))
                }
                Text("compte plus la masse salariale", modifier = Modifier.weight(1f), color = KP.gris, fontSize = 11.sp, textAlign = TextAlign.End)
            }
        }
    }
}
