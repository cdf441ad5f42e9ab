/*
 * Draws a 220 dp chart of one indicator's daily values across the model's date range. It shows a
 * line when courbe is true and rounded bars otherwise, with gridlines, a right-hand value axis, an
 * optional average line and day-of-month labels. Taps go through detectDetailIndicateurTaps, which
 * writes the chosen date into choix. Both the drawing and the DetailJours panel below read choix,
 * so they follow that shared state, and closing the panel sets it back to null.
 */
package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable
internal fun ColumnScope.DetailIndicateurCarteContent(
    mo: StatsModele,
    points: List<Pair<LocalDate, Double>>,
    courbe: Boolean,
    ind: String,
    couleurInd: Color,
    moy: Double?,
    an: List<Pair<LocalDate, Double>>,
    choix: MutableState<LocalDate?>,
    titre: String,
) {
    val (debut, fin) = mo.bornes
    // Both bounds count, so a range from the 1st to the 30th gives 30 day columns.
    val nbJoursPeriode = (ChronoUnit.DAYS.between(debut, fin) + 1).toInt()
    // Adds 10 % headroom above the highest value; with no points the top is 1.1.
    val maxVal = ((points.maxOfOrNull { it.second } ?: 1.0) * 1.1).toDouble()
    // Curves start at 85 % of the lowest value so variations stay visible, while bars start at
    // zero so their heights stay proportional.
    val minVal = if (courbe) ((points.minOfOrNull { it.second } ?: 0.0) * 0.85).toDouble() else 0.0
    val mesureur = rememberTextMeasurer(); val gris = KP.gris; val trait = KP.trait
    // Keying pointerInput on points restarts the tap detector whenever the data changes.
    Canvas(Modifier.fillMaxWidth().height(220.dp).pointerInput(points) {
        detectDetailIndicateurTaps(this, nbJoursPeriode, debut, points, choix)
    }) {
        // Reserves 40 dp on the right for value labels and 18 dp at the bottom for day labels.
        val hGraph = 40.dp.toPx(); val hBas = 18.dp.toPx(); val w = size.width - hGraph; val h = size.height - hBas
        // Centre de la colonne du jour
        fun xPos(d: LocalDate): Float = (ChronoUnit.DAYS.between(debut, d) * (w / nbJoursPeriode) + (w / nbJoursPeriode) / 2)
        // Maps minVal to the bottom edge h and maxVal to the top edge 0.
        fun yPos(v: Double): Float = h - ((v - minVal) / (maxVal - minVal)).toFloat() * h
        // Quatre lignes de grille, réparties jusqu'au maximum sans la marge de 10 %
        for (i in 0..3) {
            // Dividing by 1.1 drops the headroom: with minVal 0 and maxVal 110, lines fall at 0,
            // 33.3, 66.7 and 100.
            val v = minVal + (maxVal - minVal) / 1.1 * i / 3
            drawLine(trait, Offset(0f, yPos(v)), Offset(w, yPos(v)), strokeWidth = 1f)
            ecrire(mesureur, texteIndicateur(ind, v).replace(" min", ""), Offset(w + 2, yPos(v) - 7.dp.toPx()), gris, taille = 9)
        }
        if (courbe) {
            if (points.size > 1) {
                val chemin = Path()
                points.forEachIndexed { i, p -> if (i == 0) chemin.moveTo(xPos(p.first), yPos(p.second)) else chemin.lineTo(xPos(p.first), yPos(p.second)) }
                drawPath(chemin, couleurInd, style = Stroke(width = 2.5.dp.toPx()))
            }
            // Only the point whose date matches the selection gets a dot, coloured for its value.
            points.firstOrNull { it.first == choix.value }?.let { p ->
                drawCircle(couleurDetailIndicateur(ind, mo, couleurInd, p.second), 6.dp.toPx(), Offset(xPos(p.first), yPos(p.second)))
            }
        } else {
            // Each bar takes 72 % of its column, leaving gaps between days.
            val largBarre = (w / nbJoursPeriode) * 0.72f
            // While a date is selected, every other bar fades to 40 % opacity.
            points.forEach { p ->
                drawRoundRect(couleurDetailIndicateur(ind, mo, couleurInd, p.second).copy(alpha = if (choix.value == null || choix.value == p.first) 1f else 0.4f),
                    Offset(xPos(p.first) - largBarre / 2, yPos(p.second)), Size(largBarre, h - yPos(p.second)), CornerRadius(4f))
            }
        }
        moy?.let { m ->
            drawLine(couleurInd.copy(alpha = 0.6f), Offset(0f, yPos(m)), Offset(w, yPos(m)), strokeWidth = 1.dp.toPx())
            ecrire(mesureur, "moyenne " + texteIndicateur(ind, m), Offset(4f, yPos(m) - 15.dp.toPx()), gris, taille = 11, gras = true)
        }
        // Aims for about six labels: 30 days gives a step of 5, and periods under 6 days fall back
        // to a step of 1.
        for (i in 0 until nbJoursPeriode step maxOf(1, nbJoursPeriode / 6)) {
            ecrire(mesureur, debut.plusDays(i.toLong()).dayOfMonth.toString(), Offset(i * (w / nbJoursPeriode), h + 2), gris, taille = 9)
        }
    }
    val sel = choix.value
    // The panel only opens when the selected date has a plotted point.
    if (sel != null && points.any { it.first == sel }) {
        // The last-year line is built from the entry in an with the same date, and it is omitted
        // when there is none.
        DetailJours(jourLongStat(sel), mo.jours.filter { it.date == sel }, mo.objectif, mo.orange,
            an.firstOrNull { it.first == sel }?.let { titre + " l'an dernier, même jour de la semaine : " + texteIndicateur(ind, it.second) },
            fermer = { choix.value = null })
    }
}
