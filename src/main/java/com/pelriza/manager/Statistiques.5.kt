package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Statistics helpers: a compact bar strip for a list of values, and a tile
// showing a title, a large value, an optional sub-line and custom content.

@Composable
internal fun MiniPertes(list: List<Double>) {
    val max = list.maxOrNull() ?: 0.0
    // An empty list or one whose values are all zero or below draws nothing, which also keeps the
    // division by max below from dividing by zero.
    if (max <= 0.0) return
    Row(
        Modifier.fillMaxWidth().height(34.dp).padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Each bar's height is v / max, kept at 4% or more so zero or negative values still show a
        // sliver. With max 50, a value of 10 fills 0.2 of the height. The last bar is drawn
        // fainter than the rest.
        list.forEachIndexed { i, v ->
            Box(
                Modifier.weight(1f).fillMaxHeight((v / max).toFloat().coerceAtLeast(0.04f))
                    .clip(RoundedCornerShape(2.dp)).background(
                        Palette.rouge.copy(alpha = if (i == list.size - 1) 0.45f else 0.85f)
                    )
            )
        }
    }
}

@Composable
internal fun Tuile(
    modifier: Modifier,
    clef: String?,
    titre: String,
    valeur: String,
    sousTitre: String?,
    contenu: @Composable () -> Unit,
    couleurValeur: Color? = null,
    onClick: (String) -> Unit
) {
    // The tile is clickable only when clef is non-null, and the click passes that clef to onClick.
    Column(
        modifier = modifier
            .heightIn(min = 128.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(KP.carte)
            .clickable(enabled = clef != null) { clef?.let(onClick) }
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                titre,
                modifier = Modifier.weight(1f),
                color = KP.gris,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The chart icon appears under the same condition as the click.
            if (clef != null) {
                Icon(
                    Icons.Filled.ShowChart,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = Palette.bleu
                )
            }
        }
        Text(
            valeur,
            color = couleurValeur ?: KP.texte,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
        if (sousTitre != null) Text(sousTitre, color = KP.gris, fontSize = 12.sp, maxLines = 1)
        contenu()
    }
}
