package com.pelriza.manager

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale

// Trace la grille, la ligne de moyenne globale, les courbes par jour et les heures du graphique de comparaison.
private fun DrawScope.dessinerComparaison(
    maxValue: Double,
    grid: Color,
    measurer: TextMeasurer,
    gray: Color,
    moyenneGlobale: Double,
    courbesJours: List<List<Double>>,
    nombrePoints: Int,
    premiereHeureMinute: Int,
    lisible: List<Color>,
) {
    val gauche = 26.dp.toPx()
    val bas = 22.dp.toPx()
    val droite = size.width - gauche
    val haut = size.height - bas

    var v = 0.0

    // With maxValue 23, grid lines fall at 0, 5, 10, 15 and 20. A negative maxValue draws none.
    while (v <= maxValue) {
        drawLine(
            color = grid,
            start = Offset(gauche, yPosition(haut, maxValue, v)),
            end = Offset(size.width, yPosition(haut, maxValue, v)),
            strokeWidth = 1f,
        )
        ecrire(measurer, "${v.toInt()}", Offset(2f, yPosition(haut, maxValue, v) - 8.dp.toPx()), gray, 10)
        v += 5.0
    }

    drawLine(
        color = Palette.rouge.copy(alpha = 0.70f),
        start = Offset(gauche, yPosition(haut, maxValue, moyenneGlobale)),
        end = Offset(size.width, yPosition(haut, maxValue, moyenneGlobale)),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f)),
    )

    // Une courbe par jour, les couleurs tournent sur les trois premieres de la liste.
    courbesJours.forEachIndexed { indexJour, jour ->
        if (jour.size > 1) {
            // A day with fewer than two points is skipped, since a moveTo alone draws nothing.
            val chemin = Path()
            jour.forEachIndexed { indexPoint, attente ->
                if (indexPoint == 0) {
                    chemin.moveTo(xPosition(gauche, nombrePoints, droite, indexPoint), yPosition(haut, maxValue, attente))
                } else {
                    chemin.lineTo(xPosition(gauche, nombrePoints, droite, indexPoint), yPosition(haut, maxValue, attente))
                }
            }
            drawPath(
                path = chemin,
                color = lisible[indexJour % 3],
                style = Stroke(width = 2.dp.toPx()),
            )
        }
    }

    // Graduation des heures, une toutes les 60 minutes.
    for (minute in 0 until nombrePoints step 60) {
        // Integer division floors the hour. With premiereHeureMinute 690 and minute 60, the label
        // reads "12 h" although that point is 12:30.
        ecrire(
            measurer,
            "${(premiereHeureMinute + minute) / 60} h",
            Offset(xPosition(gauche, nombrePoints, droite, minute) - 8.dp.toPx(), haut + 4.dp.toPx()),
            gray,
            10,
        )
    }
}

/**
 * Parsing with Locale.US keeps the numeric pattern independent of the device locale. Any parse
 * failure returns the input string as the label.
 */
internal fun libelleJour(iso: String): String = try {
    val source = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)!!
    SimpleDateFormat("EEE d MMM", Locale.FRANCE).format(source).replaceFirstChar { it.uppercase() }
} catch (e: Exception) { iso }
