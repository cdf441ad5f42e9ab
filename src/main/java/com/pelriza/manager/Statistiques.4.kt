package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

// Chiffre libellé : titre gris, valeur en gras (couleur de texte par défaut), sous-titre facultatif.
@Composable
private fun Chiffre(
    label: String,
    valeur: String,
    modifier: Modifier,
    couleur: Color? = null,
    sous: String? = null,
) {
    Column(modifier) {
        Text(label, color = KP.gris, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(
            valeur,
            color = couleur ?: KP.texte,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
        if (sous != null) {
            Text(sous, color = KP.gris, fontSize = 11.sp, maxLines = 1)
        }
    }
}

// Ligne d'un service : pastille de couleur, nom, CA (flouté si masqué), commandes et attente.
@Composable
internal fun LigneService(
    label: String,
    couleur: Color,
    stat: ServiceStat,
    flou: Boolean = false,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(11.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(couleur),
        )
        // The fixed width keeps the figures of every service row aligned.
        Text(
            " $label",
            Modifier.width(46.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Copied to a local so the null check smart-casts it. Without revenue, both the amount and
        // its separator are skipped, so the row starts directly with the order count.
        val caCentimes = stat.caCentimes
        if (caCentimes != null) {
            // Only the revenue is blurred; order count and waiting time stay readable.
            Text(euros(caCentimes), Modifier.flouCA(flou), color = KP.gris, fontSize = 13.sp)
            Text(" \u00b7 ", color = KP.gris, fontSize = 13.sp)
        }
        // listOfNotNull drops a null waiting time, so no dangling separator is left: 12 orders
        // without attente gives just "12 cmd".
        val detail = listOfNotNull(
            "${stat.commandes} cmd",
            stat.attente?.let { minutesSecondes(it) + " min" },
        ).joinToString(" \u00b7 ")
        Text(detail, color = KP.gris, fontSize = 13.sp)
    }
}
