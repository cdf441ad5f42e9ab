package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.ceil

private val VIOLET = Color(0xFFA1A1FF)

@Composable
private fun CourbeService(
    pts: List<Pair<Double, Double>>,
    prolongee: List<Pair<Double, Double>>,
    pointsBruts: List<Pair<Double, Double>>,
    plageTemps: Pair<Double, Double>,
    duree: Double,
    seuilRouge: Double,
    seuilOrange: Double,
    pic: Pair<Double, Double>?,
    avecPic: Boolean,
    couleurGrille: Color,
    couleurTexte: Color,
    couleurLabel: Color,
    debut: Double?,
) {
    val m = rememberTextMeasurer()
    Canvas(Modifier.fillMaxWidth().height(228.dp)) {
        val padG = 30.dp.toPx()   // marge gauche (axe des ordonnées)
        val padB = 30.dp.toPx()   // marge du bas (axe du temps)
        val padH = 26.dp.toPx()   // marge du haut (annotations de pics)
        val w = size.width - padG
        val h = size.height - padB - padH
        // Linear time-to-x mapping; plageTemps.second must differ from plageTemps.first, otherwise
        // the division yields infinite or NaN positions.
        fun px(t: Double) = padG + ((t - plageTemps.first) / (plageTemps.second - plageTemps.first)).toFloat() * w
        // Values are clamped to [0, duree], so a wait above duree sits on the top edge instead of
        // leaving the plot; duree must be positive.
        fun py(v: Double) = padH + h * (1f - (v / duree).toFloat().coerceIn(0f, 1f))

        // Grille des durées (toutes les 5 min)
        var gm = 0.0
        // Grid lines are drawn at 0, 5, 10 … up to duree, including duree itself when it is a
        // multiple of 5.
        while (gm <= duree) {
            drawLine(couleurGrille, Offset(padG, py(gm)), Offset(size.width, py(gm)), strokeWidth = 1f)
            ecrire(m, "${gm.toInt()}", Offset(2f, py(gm) - 8.dp.toPx()), couleurTexte, taille = 10)
            gm += 5.0
        }

        // Zone rouge au-dessus du seuil critique
        drawRect(
            Palette.rouge.copy(alpha = 0.14f),
            topLeft = Offset(padG, py(duree)),
            size = Size(w, py(seuilRouge) - py(duree)),
        )

        // Bande violette translucide entre le début et l'instant du pic prédit.
        if (avecPic && pic != null && debut != null && pic.first > debut) {
            // Only reached when pic.first > debut, so the band width is positive.
            val xD = px(debut); val xP = px(pic.first)
            drawRect(VIOLET.copy(alpha = 0.13f), Offset(xD, py(duree)), Size(xP - xD, h))
            // Ligne verticale au début de la bande.
            drawLine(
                VIOLET.copy(alpha = 0.85f),
                Offset(px(debut), py(duree)),
                Offset(px(debut), py(0.0)),
                strokeWidth = 2.dp.toPx(),
            )
            // Ligne verticale à l'instant du pic.
            drawLine(
                VIOLET.copy(alpha = 0.85f),
                Offset(px(pic.first), py(duree)),
                Offset(px(pic.first), py(0.0)),
                strokeWidth = 2.dp.toPx(),
            )
            // Pastilles sous l'axe : « Début HH:mm » ancrée sur la ligne de début,
            // « Pic HH:mm · ≈ N min » alignée à droite sur la ligne du pic.
            pastille(m, "Début ${heureDe(debut)}", Offset(px(debut) + 2f, py(0.0) + 4f), aDroite = false)
            // Right-aligned so the label ends on the peak line and does not overlap the start
            // label.
            pastille(m, "Pic ${heureDe(pic.first)} · ≈ ${Math.round(pic.second)} min", Offset(px(pic.first) - 2f, py(0.0) + 4f), aDroite = true)
        }

        // Seuil critique (ligne pleine)
        drawLine(Palette.rouge, Offset(padG, py(seuilRouge)), Offset(size.width, py(seuilRouge)), strokeWidth = 2.5.dp.toPx())

        if (pts.size > 1) {
            // Gradient stops run from the top (duree) down to zero and must increase: with duree
            // 30, seuilRouge 20 and seuilOrange 10, stR = 0.333 and stO = 0.667.
            val stR = (1 - seuilRouge / duree).toFloat().coerceIn(0.02f, 0.98f)
            // Keeps the orange stop at least 0.01 below the red one even when the thresholds are
            // equal or inverted.
            val stO = maxOf(stR + 0.01f, (1 - seuilOrange / duree).toFloat().coerceAtMost(0.99f))
            val yTop = py(duree); val yBot = py(0.0)
            val lineBrush = Brush.verticalGradient(
                0f to Palette.rouge, stR to Palette.rouge,
                stO to Palette.orange, minOf(1f, stO + 0.02f) to Palette.vert, 1f to Palette.vert,
                startY = yTop, endY = yBot,
            )
            val areaBrush = Brush.verticalGradient(
                0f to Palette.rouge.copy(alpha = 0.55f), stR to Palette.rouge.copy(alpha = 0.35f),
                stO to Palette.orange.copy(alpha = 0.18f), 1f to Palette.vert.copy(alpha = 0.08f),
                startY = yTop, endY = yBot,
            )
            val linePath = Path().apply {
                pts.forEachIndexed { i, p -> if (i == 0) moveTo(px(p.first), py(p.second)) else lineTo(px(p.first), py(p.second)) }
            }
            val areaPath = Path().apply {
                // The fill reuses the curve, then closes down to the zero baseline under the last
                // and first points.
                addPath(linePath)
                lineTo(px(pts.last().first), yBot); lineTo(px(pts.first().first), yBot); close()
            }
            drawPath(areaPath, areaBrush)
            drawPath(linePath, lineBrush, style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }

        // Projection prédictive depuis le dernier point réel, limitée à la plage
        // affichée, en pointillés violets pour la distinguer des valeurs mesurées.
        val prolongeeVisible = listOfNotNull(pts.lastOrNull()) +
            prolongee.filter { it.first >= plageTemps.first && it.first <= plageTemps.second }
        if (prolongeeVisible.size > 1) {
            val projPath = Path().apply {
                prolongeeVisible.forEachIndexed { i, p ->
                    if (i == 0) moveTo(px(p.first), py(p.second)) else lineTo(px(p.first), py(p.second))
                }
            }
            drawPath(
                projPath, VIOLET,
                style = Stroke(
                    width = 3.5.dp.toPx(), cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 9.dp.toPx())),
                ),
            )
        }

        // Annotations des MAXIMA locaux : point + « N min » lisible + heure
        val ptsVisiblesPics = pointsBruts.filter { it.first >= plageTemps.first && it.first <= plageTemps.second }
        pics(ptsVisiblesPics).forEach { (tPic, valPic) ->
            val yLissee = pts.minByOrNull { abs(it.first - tPic) }?.second ?: valPic
            // Point coloré selon la durée, posé sur la courbe au plus près de l'instant du pic.
            drawCircle(Palette.attente(valPic, seuilRouge, seuilOrange), radius = 5.dp.toPx(), center = Offset(px(tPic), py(yLissee)))
            // Durée en corps 12 gras au-dessus du point, heure du pic juste en dessous.
            ecrire(m, "${Math.round(valPic)} min", Offset(px(tPic) - 16.dp.toPx(), py(yLissee) - 30.dp.toPx()), couleurLabel, taille = 12, gras = true)
            ecrire(m, heureDe(tPic), Offset(px(tPic) - 12.dp.toPx(), py(yLissee) - 16.dp.toPx()), couleurTexte, taille = 9)
        }

        // Point « maintenant » : dernier point réel, coloré selon sa valeur mesurée.
        if (avecPic) {
            pts.lastOrNull()?.let { dernier ->
                drawCircle(Palette.attente(dernier.second, seuilRouge, seuilOrange), radius = 8.dp.toPx(), center = Offset(px(dernier.first), py(dernier.second)))
            }
        }

        // Axe du temps : repères positionnés SOUS l'axe. Pas d'une heure au-delà
        // de 3 h de plage, sinon 30 min.
        val stepMs = if (plageTemps.second - plageTemps.first > 1.08e7) 3_600_000.0 else 1_800_000.0
        // Starts the ticks at the first multiple of the step at or after the start of the range.
        var t = ceil(plageTemps.first / stepMs) * stepMs
        while (t <= plageTemps.second) {
            // Quand un pic est affiché, ses pastilles Début/Pic occupent l'axe :
            // les heures n'y sont tracées que sans pic.
            if (!avecPic || pic == null) {
                ecrire(m, heureDe(t), Offset(px(t) - 14.dp.toPx(), py(0.0) + 6.dp.toPx()), couleurTexte, taille = 10)
            }
            t += stepMs
        }
    }
}
