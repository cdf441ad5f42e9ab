/*
 * Draws one hour's slot of a bar chart. It shows two 8dp bars side by side, the first for avant
 * and the second for aujourdhui, each scaled against max within hauteur. The hour sits below as a
 * label such as "14h".
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class BarresColumnContent(
    private val hauteur: Dp,
    private val heure: Int,
    private val avant: Int,
    private val max: Int,
    private val aujourdhui: Int,
) {
    @Composable
    fun ColumnScope.Content() {
        // Bottom alignment makes both bars rise from a shared baseline, so their tops can be
        // compared directly.
        Row(modifier = GlanceModifier.height(hauteur), verticalAlignment = Alignment.Bottom) {
            // Height is the bar's share of max: with hauteur 40dp, avant 5 and max 10, the bar is
            // 20dp tall, and a value equal to max fills hauteur.
            Box(
                modifier = GlanceModifier.width(8.dp)
                    .height(hauteur * (avant.toFloat() / max))
                    .background(C.barreAvant)
                    .cornerRadius(3.dp),
            ) {}
            Spacer(modifier = GlanceModifier.width(2.dp))
            Box(
                modifier = GlanceModifier.width(8.dp)
                    .height(hauteur * (aujourdhui.toFloat() / max))
                    .background(C.vert)
                    .cornerRadius(3.dp),
            ) {}
        }
        Text(
            text = "${heure}h", maxLines = 1,
            style = TextStyle(color = C.gris, fontSize = 9.sp),
        )
    }
}
