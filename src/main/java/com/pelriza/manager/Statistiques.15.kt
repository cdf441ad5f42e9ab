package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small labelled statistic card, with an optional colour marker and an optional caption.
@Composable
internal fun PetitChiffre(label: String, valeur: String, sousTexte: String?, couleurPoint: Color?, modifier: Modifier, couleurValeur: Color? = null) {
    // Clip comes before background so the card colour follows the rounded corners, and padding
    // comes after it so the 12dp inset stays inside the coloured area.
    Column(modifier = modifier.clip(RoundedCornerShape(16.dp)).background(KP.carte).padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The marker and its 5dp spacer appear only together, so without a colour the label
            // starts flush at the padding edge.
            if (couleurPoint != null) { Box(modifier = Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(couleurPoint)); Spacer(modifier = Modifier.width(5.dp)) }
            Text(label, color = KP.gris, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // softWrap=false + maxLines=1 : la valeur reste sur une seule ligne.
        Text(valeur, color = couleurValeur ?: KP.texte, fontSize = 17.sp, fontWeight = FontWeight.Black, softWrap = false, maxLines = 1)
        // Only null drops the caption; an empty string still adds a line.
        if (sousTexte != null) { Text(sousTexte, color = KP.gris, fontSize = 12.sp) }
    }
}
