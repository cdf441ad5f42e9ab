/*
 * Draws the Komia connection status row. An icon and its tint are chosen from the relie flag and
 * from the statut field of etat. Beside them sit a title, the establishment name when linked and,
 * on error, the server's message. Only etat.value is read here and never written, while relie
 * arrives as a separate flag.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun ColumnScope.KomiaViewContent(relie: Boolean, etat: MutableState<JSONObject?>) {
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            when {
                !relie -> Icons.Filled.RadioButtonUnchecked
                // A null etat or any statut other than "erreur" falls through to the green check,
                // so it shows while relie is true even before etat has loaded.
                etat.value?.s("statut") == "erreur" -> Icons.Filled.Warning
                else -> Icons.Filled.CheckCircle
            },
            contentDescription = null,
            tint = when {
                !relie -> KP.gris
                // This when checks the same cases in the same order as the icon's when, so the two
                // must change together.
                etat.value?.s("statut") == "erreur" -> Palette.rouge
                else -> Palette.vert
            }
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(start = 10.dp)) {
            Text(if (relie) "Komia relié" else "Komia n'est pas relié", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (relie) {
                etat.value?.s("etablissement")?.let { etablissement ->
                    Text(etablissement, color = KP.gris, fontSize = 13.sp)
                }
            }
            // Because relie is tested first, an "erreur" statut left in etat stays hidden once
            // unlinked, just as the icon and tint ignore it.
            if (relie && etat.value?.s("statut") == "erreur") {
                etat.value?.s("message")?.let { message ->
                    Text(message, color = Palette.rouge, fontSize = 12.sp)
                }
            }
        }
    }
}
