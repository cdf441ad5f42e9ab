package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

private val VIOLET = Color(0xFFA1A1FF)

@Composable
private fun CourbeService(
    svc: JSONObject?, forecast: List<Pair<Double, Double>>, encours: List<JSONObject>,
    objectifMin: Double, attenteActuelle: Double, ensemble: Boolean, maintenant: Double) {
    val hist = svc?.a("waitHistory").objets()
        .mapNotNull { o -> isoMs(o.s("t"))?.let { it to o.optDouble("wait") } }
    val lisse = lisser(hist)
    val dernier = hist.lastOrNull()?.first ?: maintenant
    // Forecast points within 2.5 minutes (150 000 ms) after the last real point are dropped, so
    // the forecast starts clearly after the measured curve. Times are epoch milliseconds.
    val fcWin = forecast.filter { it.first > dernier + 2.5 * 60_000 }
    // A peak under 3 minutes is not worth flagging, so it leaves pic null.
    val pic = fcWin.maxByOrNull { it.second }?.takeIf { it.second >= 3.0 }
    // Takes the last forecast point up to the peak that is below 35 % of the peak (a 20 min peak
    // gives a 7 min threshold). If none qualifies, it takes the first point up to the peak.
    val fin = pic?.let { p ->
        fcWin.filter { it.first <= p.first }
            .lastOrNull { it.second < 0.35 * p.second }?.first
            ?: fcWin.firstOrNull { it.first <= p.first }?.first
    }
    // Fenêtre de service du modèle : la courbe s'y cale
    val wStart = isoMs(svc?.o("window")?.s("start"))
    val wEnd = isoMs(svc?.o("window")?.s("end"))
    // Fewer than three smoothed points and no forecast gives nothing to draw, so a message is
    // shown instead.
    if (lisse.size <= 2 && fcWin.isEmpty()) { Text("Pas encore de courbe pour ce service.",
        color = KP.gris, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp)); return }
    // Axe de temps :
    //  - fenêtre connue, service EN COURS : de juste avant la première attente réelle
    //    jusqu'après le pic prévu, borné par la fenêtre
    //  - fenêtre connue sinon : la fenêtre entière
    //  - pas de fenêtre : du premier au dernier point lissé
    val fenetre = if (wStart != null && wEnd != null && wStart < wEnd) {
        if (ensemble) {
            val fall = hist.firstOrNull { it.second > 0.5 }
            // Starts 10 minutes before the first wait above 0.5 min. Without one, it starts 20
            // minutes before the last real point.
            val x0o  = fall?.first?.minus(10 * 60_000) ?: (dernier - 20 * 60_000)  // juste avant la première attente réelle
            val x0   = max(x0o, wStart)
            val x1o  = pic?.let { it.first + 6 * 60_000 } ?: (dernier + 20 * 60_000)
            // The right edge is at least 15 minutes past the last real point but never past the
            // window end.
            val x1   = min(max(x1o, dernier + 15 * 60_000), wEnd)
            // Aucune commande en cours : la durée avant « now » vaut les 2/3 de celle
            // d'après, ancrée sur now.
            val commandesNow = svc?.i("ordersInProgress") ?: 0
            val x0Final = if (commandesNow == 0) {
                val maxDurée = x1 - dernier
                // With the last point at 12:00 and x1 at 12:30, the span after is 30 min, so the
                // axis starts at 11:40, clamped to the window start.
                val x0Décalé = dernier - maxDurée * 2 / 3
                maxOf(wStart, x0Décalé)
            } else x0
            // A collapsed or inverted range falls back to the whole window, which keeps x1 - x0
            // positive for x().
            if (x0Final < x1) x0Final to x1 else wStart to wEnd
        } else wStart to wEnd
    } else {
        // Sans fenêtre : du premier au dernier point lissé
        val x0o = lisse.firstOrNull()?.first ?: maintenant
        val x1o = lisse.lastOrNull()?.first ?: (maintenant + 60_000)
        x0o to x1o
    }
    val vis = lisse.filter { it.first in fenetre.first..fenetre.second }
    val yMax = maxOf(vis.maxOfOrNull { it.second } ?: 0.0,
                     fcWin.maxOfOrNull { it.second } ?: 0.0, objectifMin + 1).let {
        (ceil(it * 1.3 / 5) * 5).coerceAtLeast(10.0) }
    val measurer = rememberTextMeasurer()
    val col = KP.gris; val c0 = KP.trait; val tCol = KP.texte
    Canvas(Modifier.fillMaxWidth().height(if (grandEcran()) 340.dp else 240.dp)) {
        val (x0, x1) = fenetre
        fun x(t: Double) = (size.width * ((t - x0) / (x1 - x0))).toFloat()
        fun y(v: Double) = (size.height * (1 - v / yMax)).toFloat()
        fun heure(t: Double) = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(t.toLong()))
        val epaisseur = 1.dp.toPx()
        // Minutes (pas 5 ou 10 selon la durée)
        val pas = if ((x1 - x0) / 60_000 > 180) 10 * 60_000.0 else 5 * 60_000.0
        // Gridlines sit on multiples of the step in epoch time, so they do not start exactly at
        // x0.
        var m = ceil(x0 / pas) * pas
        while (m <= x1) {
            drawLine(c0, Offset(x(m), 0f), Offset(x(m), size.height), 1f)
            m += pas
        }
        // Heures (libellés, sans ligne verticale)
        var h = ceil(x0 / 3_600_000) * 3_600_000.0
        while (h <= x1) {
            drawText(measurer, heure(h), topLeft = Offset(x(h), size.height - 14),
                style = TextStyle(color = col, fontSize = 10.sp))
            h += 3_600_000
        }
        // Graduations des minutes d'attente
        run {
            val labEvery = 5.0
            var v = 0.0; while (v <= yMax) {
                drawText(measurer, v.toInt().toString(), topLeft = Offset(4f, y(v) - 18),
                    style = TextStyle(color = col, fontSize = 10.sp))
                v += labEvery
            }
        }
        fun trace(pts: List<Pair<Double, Double>>, valeur: (Double) -> Double) = Path().apply {
            pts.forEachIndexed { idx, (t, v) ->
                if (idx == 0) moveTo(x(t), y(valeur(v))) else lineTo(x(t), y(valeur(v)))
            }
        }
        fun courbe(pts: List<Pair<Double, Double>>, couleur: Color, trait: Float,
                   dash: PathEffect? = null) {
            // Points outside the axis are dropped. Fewer than two left draws nothing.
            val p = pts.filter { (it.first in x0..x1) }
            if (p.size < 2) return
            drawPath(trace(p) { it }, couleur, style = Stroke(width = trait, pathEffect = dash))
        }
        // Couloir autour de la prévision (+15 % / -15 %)
        if (fcWin.size >= 2) {
            // Objectif non dépassé, ou hors service en cours : le bas du couloir
            // descend, plancher 0.
            val tombe = !ensemble || (pic != null && (pic.second - objectifMin) < 0)
            // When the lower bound falls, it also subtracts 2 minutes before the 15 % cut. For v =
            // 10 that gives 6.8 instead of 8.5.
            val bas: (Double) -> Double = { v -> if (tombe) maxOf((v - 2.0) * 0.85, 0.0) else maxOf(v * 0.85, 0.0) }
            // The upper bound is capped at 1.5 × yMax so extreme values do not stretch far off the
            // chart.
            val haut: (Double) -> Double = { v -> (v * 1.15).coerceAtMost(yMax * 1.5) }
            // The band is closed by tracing the upper edge forward, then the lower edge backward.
            val aRemplir = trace(fcWin, haut).apply {
                fcWin.asReversed().forEach { (t, v) -> lineTo(x(t), y(bas(v))) }
                close()
            }
            drawPath(aRemplir, VIOLET.copy(alpha = 0.12f))
            drawPath(trace(fcWin, haut), VIOLET.copy(alpha = 0.70f), style = Stroke(width = epaisseur * 0.8f))
            drawPath(trace(fcWin, bas), VIOLET.copy(alpha = 0.70f), style = Stroke(width = epaisseur * 0.8f))
        }
        courbe(fcWin, VIOLET, epaisseur * 2f)
        // Objectif en pointillé
        if (yMax >= objectifMin) drawLine(Palette.rouge.copy(alpha = 0.7f), Offset(x(x0), y(objectifMin)),
            Offset(x(x1), y(objectifMin)), 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 5f)))
        // Pic prévu, puis retour sous l'objectif
        if (pic != null) {
            drawCircle(Palette.rouge, 5.5f, Offset(x(pic.first), y(pic.second)))
            drawText(measurer, "vers ${heure(pic.first)} · ~${pic.second.toInt()} min",
                topLeft = Offset(x(pic.first) + 8, y(pic.second) + 4),
                style = TextStyle(color = tCol, fontSize = 11.sp, fontWeight = FontWeight.Bold))
            if (fin != null) {
                drawCircle(Palette.vert, 6f, Offset(x(fin), y(objectifMin)))
                if (yMax >= objectifMin) drawLine(Palette.vert, Offset(x(fin), size.height),   // repli → axe des temps
                    Offset(x(fin), y(objectifMin)), 1.5f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
                drawText(measurer, "retour sous le FTH ~${heure(fin)}",
                    topLeft = Offset(x(fin) + 8, y(objectifMin) + 4),
                    style = TextStyle(color = tCol, fontSize = 11.sp, fontWeight = FontWeight.Bold))
            }
        }
        // Attente réelle (lissée), pointillée pendant le service en cours
        courbe(vis, Palette.vert, epaisseur * 2f, if (ensemble) PathEffect.dashPathEffect(floatArrayOf(8f, 6f)) else null)
        // The marker sits at the last real time but at attenteActuelle, not the stored history
        // value.
        hist.lastOrNull()?.let { drawCircle(Palette.vert, 4f, Offset(x(it.first), y(attenteActuelle))) }
        // Labels neutres, dans le graphe : couleur par défaut, petite police
        drawText(measurer, "true WT", topLeft = Offset(x(x0) + 4, y(pic?.second ?: 12.0)),
            style = TextStyle(color = tCol, fontSize = 11.sp))
        // The forecast label is anchored on the middle forecast point.
        fcWin.getOrNull(fcWin.size / 2)?.let { (t, v) ->
            drawText(measurer, "preselect", topLeft = Offset(x(t), y(v) + 4),
                style = TextStyle(color = VIOLET, fontSize = 11.sp))
        }
    }
    if (ensemble) EnCours(encours, fenetre, maintenant)
    // Légende (alignée en haut)
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top) {
        Legende(Palette.vert, "Réel")
        if (forecast.isNotEmpty()) Legende(VIOLET, "Habituel${svc?.o("forecast")?.s("scope")?.let { " ($it)" } ?: ""}")
        Legende(Palette.rouge, "Objectif ${objectifMin.toInt()} min")
    }
}
