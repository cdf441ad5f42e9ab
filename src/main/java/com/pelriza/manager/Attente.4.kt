package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun DrawScope.ecrire(m: TextMeasurer, t: String, o: Offset, c: Color, taille: Int, gras: Boolean) {
    if (size.width < 20f || size.height < 20f) return  // trop petit → skip
    if (o.x >= size.width - 2f || o.y >= size.height) return  // hors zone → skip
    // Negative offsets are clamped to 0, so text never starts left of or above the canvas.
    val safeX = maxOf(0f, o.x); val safeY = maxOf(0f, o.y)
    drawText(m, t, Offset(safeX, safeY),
        TextStyle(color = c, fontSize = taille.sp,
            fontWeight = if (gras) FontWeight.Bold else FontWeight.Normal))
}
internal fun DrawScope.pastille(m: TextMeasurer, t: String, o: Offset, aDroite: Boolean) {
    if (size.width < 20f || size.height < 20f) return  // trop petit → skip
    // One measurement serves both the pill size and the drawn text.
    val r = m.measure(t, TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold))
    // When aDroite, o.x is the right edge: a 40px label at o.x = 200 gives x = 146, so the pill
    // spans 146 to 200.
    val x = if (aDroite) o.x - r.size.width - 14 else o.x
    drawRoundRect(
        color = Color(0xFF292954),
        topLeft = Offset(x, o.y),
        size = Size(r.size.width + 14f, r.size.height + 6f),
        cornerRadius = CornerRadius(14f))
    // Insets 7 and 3 are half of the 14 and 6 padding, which centres the label in the pill.
    drawText(r, color = Color(0xFFD4D4FF), topLeft = Offset(x + 7, o.y + 3))
}

/* ── COMPOSANTS UTILITAIRES ─────────────────────────────────────────────────── */
@Composable
fun Legende(couleur: Color, t: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(couleur))
        // The leading space separates the label from the dot.
        Text(" $t", color = KP.gris, fontSize = 12.sp)
    }
}
