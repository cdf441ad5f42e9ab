/*
 * Lays out a tile's heading: a Pastille in couleur carrying a symbol chosen from titre, a 5dp gap,
 * then titre itself on a single line.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class CaseRowContent(
    private val couleur: Color,
    private val titre: String,
) {
    @Composable
    fun RowScope.Content() {
        // Matching is exact: only "Attente" and "Avis" get their own symbols, and any other titre,
        // such as "CA", falls through to "€".
        Pastille(couleur, when (titre) {
            "Attente" -> "◷"
            "Avis"    -> "★"
            else      -> "€"
        }, 18)
        Spacer(modifier = GlanceModifier.width(5.dp))
        Text(
            titre, maxLines = 1,
            style = TextStyle(
                color = C.gris,
                fontSize = 11.sp, fontWeight = FontWeight.Medium,
            ),
        )
    }
}
