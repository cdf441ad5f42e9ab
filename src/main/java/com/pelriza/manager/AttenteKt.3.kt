package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Calendar

import kotlin.math.ceil
import kotlin.math.max

import org.json.JSONObject

// Comparison section of the waiting screen: the recent services listed as chips, the bucket
// curves drawn on a canvas, and the colour legend.
@Composable
internal fun Comparaison(
    cetteAttenteJson: JSONObject?,
    historyJson: List<JSONObject>,
    selected: List<String>,
    objectifMin: Double,
    onToggle: (String) -> Unit,
) {
    val windowJson = cetteAttenteJson?.o("window")
    val period = windowJson?.s("period") ?: (if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 17) "midi" else "soir")
    // Today's date is left out so that the current service isn't listed among past ones.
    val excludeToday = isoMs(windowJson?.s("start"))?.let { ms ->
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date(ms.toLong()))
    }
    val precedent = historyJson.filter { it.s("period") == period && it.s("date") != excludeToday }
        .sortedBy { it.optString("date") }

    if (precedent.isEmpty()) {
        Text("Pas encore assez de services passés.", color = KP.gris, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 40.dp))
        return
    }

    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The 14 most recent services, newest first.
        for (hj in precedent.takeLast(14).reversed()) {
            val on = selected.contains(hj.optString("key"))
            Text(libelleJour(hj.optString("date")), color = if (on) KP.texte else KP.gris,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(CircleShape).background(if (on) KP.actifFond else KP.fond)
                    .clickable { onToggle(hj.optString("key")) }
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }

    val covers = listOf(Palette.bleu, Palette.orange, Palette.vert)
    // Keeps date order, not tap order. Colours follow that order here and in the legend.
    val chosen = precedent.filter { selected.contains(it.optString("key")) }
    if (chosen.isEmpty()) {
        Text("Touche jusqu'à 3 jours pour comparer leurs courbes.", color = KP.gris, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 30.dp))
        return
    }

    // optDouble gives NaN for entries that aren't numbers, and the drawing below treats those as
    // gaps. A missing array gives an empty series.
    val series = chosen.map { hj -> hj.a("buckets").let { a -> (0 until (a?.length() ?: 0)).map { a!!.optDouble(it) } } }
    // At least 2 so that xAt never divides by zero when a series has only one bucket.
    val span = series.maxOf { it.size }.coerceAtLeast(2)
    // Takes the highest bucket or objectifMin + 1, rounds it up to a multiple of 5, with a floor
    // of 10. A peak of 23 with objectifMin 20 gives 25.
    val plafond = maxOf(series.flatten().maxOrNull() ?: 0.0, objectifMin + 1).let { m -> max(10.0, ceil(m / 5.0) * 5.0) }.toDouble()
    val h0 = if (period == "midi") 660 else 1050
    val measurer = rememberTextMeasurer()
    val tick = KP.gris; val grid = KP.trait
    Canvas(Modifier.fillMaxWidth().height(210.dp).padding(top = 10.dp)) {
        val padL = 30f; val padR = 8f; val padT = 10f; val padB = 24f
        val w = size.width - padL - padR; val h = size.height - padT - padB
        val maxY = plafond
        fun xAt(i: Int) = padL + w * i / (span - 1).coerceAtLeast(1)
        fun yAt(v: Double) = (padT + h - h * (v / maxY)).toFloat()
        // The step is plafond / 4 and plafond is at least 10, so it is never zero. With plafond 25
        // the step is 6 and the ticks are 0, 6, 12, 18, 24.
        for (k in 0..maxY.toInt() step maxY.toInt() / 4) {
            val y = yAt(k.toDouble())
            drawLine(grid, Offset(padL, y), Offset(padL + w, y), 1f)
            drawText(measurer, "${k}′", style = TextStyle(color = tick, fontSize = 9.sp), topLeft = Offset(2f, y - 6f))
        }
        // repère de l'objectif
        val yObj = yAt(objectifMin)
        drawLine(tick, Offset(padL, yObj), Offset(padL + w, yObj), 1.2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f))
        series.forEachIndexed { ci, attente ->
            val col = covers[ci % covers.size]
            for (i in 0 until span) {
                val v0 = series[ci].getOrElse(i) { Double.NaN }
                // Only the last point of each unbroken run gets a band and dot: the value must be
                // present and the next one missing or past the end.
                if (v0.isNaN()) continue; if (i + 1 < span && !series[ci].getOrElse(i + 1) { Double.NaN }.isNaN()) continue
                val x = xAt(i)
                drawLine(col.copy(alpha = 0.28f), Offset(x, padT), Offset(x, padT + h), 4.5f)
                drawCircle(col, 2.8f, Offset(x, yAt(v0)))
            }
            for (i in 0 until span - 1) {
                val v0 = series[ci].getOrElse(i) { Double.NaN }; val v1 = series[ci].getOrElse(i + 1) { Double.NaN }
                if (v0.isNaN() || v1.isNaN()) continue
                drawLine(col, Offset(xAt(i), yAt(v0)), Offset(xAt(i + 1), yAt(v1)), 3.5f, StrokeCap.Round)
            }
        }
        for (k in 0 until 4) {
            // For k in 0..3, k / 4 is always 0, so the labels are h0 plus 15-minute steps. For
            // midi, 660 gives 11:00, 11:15, 11:30 and 11:45.
            val hh = h0 + (k / 4) * 60 + (k % 4) * 15
            val tt = "%d:%02d".format(hh / 60, hh % 60)
            val tl = measurer.measure(tt, TextStyle(color = tick, fontSize = 9.sp))
            val x = padL + w * (k / 4.0f)
            drawText(measurer, tt, style = TextStyle(color = tick, fontSize = 9.sp), topLeft = Offset((x - tl.size.width / 2f).coerceIn(padL, padL + w - tl.size.width), padT + h + 6f))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        chosen.forEachIndexed { i, hj -> Legende(covers[i % 3], libelleJour(hj.optString("date"))) }
    }
}
