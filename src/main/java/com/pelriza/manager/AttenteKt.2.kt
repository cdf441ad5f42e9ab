package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Summary line for the orders in progress, with a step chart of their count over the time range.
@Composable
internal fun EnCours(orders: List<JSONObject>, range: Pair<Double, Double>, now: Double) {
    // One sample every 60 000 range units from the start of the range; each pair holds the time
    // and the count at that time.
    val pts = mutableListOf<Pair<Double, Int>>()
    // Sampling stops at now, so no counts are plotted for the future part of the range.
    var t = range.first; val end = minOf(now, range.second)
    while (t <= end) {
        pts.add(t to orders.count { o ->
            val s = o.d("s") ?: return@count false
            val e = o.d("e")
            // An order counts at t if it started by t, has no end or ends after t, and "dr" is not
            // true; an order with no "s" never counts.
            s <= t && (e == null || e > t) && o.b("dr") != true
        }); t += 60_000.0
    }
    val cur = pts.lastOrNull()?.second ?: 0
    // Count ten samples earlier, used for the trend
    val prev = pts.dropLast(10).lastOrNull()?.second ?: cur
    val tend = if (cur > prev) "↗ en hausse" else if (cur < prev) "↘ en baisse" else "→ stable"
    val line = "${cur} en cours · $tend"
    val col = if (cur > prev) Palette.orange else KP.gris
    val maxV = pts.maxOfOrNull { it.second } ?: 0
    // The top sits above the peak and is at least 4: a peak of 7 gives 8, a peak of 2 gives 4.
    val ceil = maxOf(4, maxV + 1)
    val track = KP.trait
    Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("Commandes en cours", color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(line, color = col, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Canvas(Modifier.fillMaxWidth().height(90.dp).padding(top = 6.dp)) {
            val padL = 30.dp.toPx(); val w = size.width - padL
            drawLine(track, Offset(padL, size.height), Offset(size.width, size.height), 1f)
            if (pts.size > 1) {
                // x spans the whole range, not just up to now, so the curve stops where now falls.
                fun x(tt: Double) = padL + (((tt - range.first) / (range.second - range.first)).toFloat()) * w
                fun y(n: Int) = size.height - (n.toFloat() / ceil) * size.height
                val path = Path(); path.moveTo(x(pts[0].first), y(pts[0].second))
                // Each step runs level at the previous count, then vertically to the new one, so a
                // count holds until the next sample.
                for (i in 1..<pts.size) { path.lineTo(x(pts[i].first), y(pts[i-1].second)); path.lineTo(x(pts[i].first), y(pts[i].second)) }
                val fill = Path(); fill.addPath(path); fill.lineTo(x(pts.last().first), size.height); fill.lineTo(x(pts[0].first), size.height); fill.close()
                drawPath(fill, color = Palette.bleu.copy(alpha = 0.25f))
                drawPath(path, color = Palette.bleu, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
}
