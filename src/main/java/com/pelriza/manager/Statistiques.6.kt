package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.min

// Draws the main bar chart of the statistics screen: its axes, the bars for each period,
// the forecast bars and the target line.
@Composable
internal fun GraphiquePrincipal(
    modele: StatsModele,
    barres: List<Barre>,
    detail: Boolean,
    metrique: Metrique,
    selection: LocalDate?,
    onTap: (LocalDate) -> Unit,
) {
    val (debut, fin) = modele.bornes
    val nbBarres = if (detail) {
        // In detail mode there is one bar per week, counted from the Monday of the first week: for
        // a Monday start and an end 20 days later, 20 / 7 + 1 = 3 bars. Otherwise there is one bar
        // per day, both ends included.
        ChronoUnit.DAYS.between(lundiDe(debut), fin) / 7 + 1
    } else {
        ChronoUnit.DAYS.between(debut, fin) + 1
    }.toInt()
    val prevision = if (metrique != Metrique.attente && !detail) modele.prevision else emptyList()
    // The floor of 1.0 keeps the divisions by max finite when every value is zero. For wait time,
    // objectif + 1 keeps the target line below the top.
    val max = maxOf(
        1.0,
        (barres.maxOfOrNull { valeur(it.total, metrique) ?: 0.0 } ?: 0.0),
        (prevision.maxOfOrNull { valeur(it.total, metrique) ?: 0.0 } ?: 0.0),
        if (metrique == Metrique.attente) modele.objectif + 1 else 0.0,
    ) * 1.08       // un peu d'air au-dessus
    val colorMidi = Palette.midi
    val colorSoir = Palette.soir
    val colorPrev = Palette.grisFonce
    val gridColor = kP.trait
    val textColor = kP.gris
    val fondChip = kP.carte
    val textMeasurer = rememberTextMeasurer()

    // Slot index of a date, using the same week or day counting as nbBarres.
    fun rang(dd: LocalDate) =
        if (detail) (ChronoUnit.DAYS.between(lundiDe(debut), dd) / 7).toInt()
        else ChronoUnit.DAYS.between(debut, dd).toInt()

    Canvas(
        modifier = Modifier.fillMaxWidth().height(210.dp)
            .pointerInput(barres, nbBarres) {      // détection de "tap"
                detectTapGestures { offset ->
                    val slot = (size.width - 44.dp.toPx()) / nbBarres
                    val i = (offset.x / slot).toInt()
                    // Only bars that have a value for the current metric can be tapped.
                    barres.firstOrNull { rang(it.debut) == i && valeur(it.total, metrique) != null }
                        ?.let { onTap(it.debut) }
                }
            },
    ) {
        val leftPad = 44.dp.toPx()
        val bottomPad = 20.dp.toPx()
        val chartW = size.width - leftPad
        val chartH = size.height - bottomPad
        val slot = chartW / nbBarres
        val barW = slot * 0.7f

        // Value 0 maps to the bottom edge and max to the top.
        fun y(v: Double) = chartH - (chartH * (v / max)).toFloat()

        // grille
        for (i in 0..3) {
            // Dividing by 1.08 removes the headroom, so the top grid line sits at the unpadded
            // maximum.
            val v = max / 1.08 * i / 3
            drawLine(gridColor, Offset(0f, y(v)), Offset(chartW, y(v)), strokeWidth = 1f)
            ecrire(
                this, textMeasurer, when (metrique) {
                    Metrique.ca -> if (v >= 1000) "${(v / 1000).virgule().replace(",0", "")} k€"
                        else "${v.toInt()} €"
                    Metrique.attente -> "${v.toInt()} min"
                    else -> v.toInt().toString()
                }, Offset(chartW + 4, y(v) - 7.dp.toPx()), textColor, 10
            )
        }

        fun bar(i: Int, segments: List<Pair<Double, Color>>, alpha: Float) {
            var top = chartH
            val x = i * slot + (slot - barW) / 2
            // Segments stack upward from the axis, and zero or negative values are skipped. Every
            // segment except the last is drawn 2 px shorter.
            segments.forEachIndexed { k, (v, color) ->
                if (v <= 0) return@forEachIndexed
                val h = (v / max).toFloat() * chartH
                val c = color.copy(alpha = alpha)
                top -= h
                drawRoundRect(
                    color = c,
                    topLeft = Offset(x, top),
                    size = Size(barW, h - if (k < segments.lastIndex) 2f else 0f),
                    cornerRadius = CornerRadius(min(6f, barW / 3))
                )
            }
        }

        barres.forEach { b ->
            val alpha = if (selection != null && b.debut != selection) 0.4f else 1f  // mise en valeur
            if (metrique == Metrique.attente) {
                b.total.attente?.let {
                    bar(
                        rang(b.debut),
                        listOf(
                            it.toDouble() to Palette.moyenneAttente(
                                it.toDouble(), modele.objectif, modele.orange
                            )
                        ), alpha
                    )
                }
            } else {
                val m = valeur(b.midi, metrique) ?: 0.0;
                val s = valeur(b.soir, metrique) ?: 0.0
                // When the midi/soir split is empty, a single blue bar shows the total.
                if (m + s > 0) bar(rang(b.debut), listOf(m to colorMidi, s to colorSoir), alpha)
                else (valeur(b.total, metrique) ?: 0.0).let { bar(rang(b.debut), listOf(it to Palette.bleu), alpha) }
            }
        }
        // Forecast bars pass alpha 1f, so a selection never dims them.
        prevision.forEach { b ->
            val m = valeur(b.midi, metrique) ?: 0.0;
            val s = valeur(b.soir, metrique) ?: 0.0
            if (m + s > 0) bar(
                rang(b.date), listOf(m to colorMidi.copy(alpha = 0.3f),
                    s to colorSoir.copy(alpha = 0.3f)
                ), 1f
            )
            else valeur(b.total, metrique)?.let { bar(rang(b.date), listOf(it to colorPrev.copy(alpha = 0.45f)), 1f) }
        }

        if (metrique == Metrique.attente) {          // ligne d'objectif pointillée
            drawLine(
                Palette.rouge.copy(alpha = 0.7f), Offset(0f, y(modele.objectif.toDouble())),
                Offset(chartW, y(modele.objectif.toDouble())), strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(
                        8f, 8f
                    )
                )
            )
            ecrire(
                this, textMeasurer, "objectif ${modele.objectif.toInt()} min",
                Offset(4f, y(modele.objectif.toDouble()) - 16.dp.toPx()), textColor, 11, true
            )
        }

        for (i in 0 until nbBarres) {        // étiquettes de l'axe X
            val d = if (detail) lundiDe(debut).plusWeeks(i.toLong()) else debut.plusDays(i.toLong())
            val label = if (detail) {
                // Only the week whose Monday falls in days 1–7 gets a label, so each month is
                // named once.
                if (d.dayOfMonth <= 7) fmt(d, "MMM") else null
            } else {
                when {
                    modele.periode == "semaine" -> fmt(d, "EEE").take(3)
                    // This labels days 1, 5, 10, 15 and so on.
                    d.dayOfMonth == 1 || d.dayOfMonth % 5 == 0 -> d.dayOfMonth.toString()
                    else -> null
                }
            }
            label?.let {
                ecrire(
                    this,
                    textMeasurer,
                    it,
                    Offset(
                        i * slot + slot / 2 - 8.dp.toPx(),
                        chartH +
                                3.dp.toPx()
                    ),
                    textColor,
                    10
                )
            }
        }
    }
}
