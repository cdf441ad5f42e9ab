/*
 * Renders one week's deliveries inside a column. Each JSON entry gets a supplier title, a status
 * label coloured by validation and problem count, and, when it has problems, its summary text. A
 * separator follows each entry. A final row opens the restaurant's full deliveries section through
 * the optional navigator.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.ReserveServiceSemaineContent(semaine: List<JSONObject>, nav: Nav?, restoId: String) {
    // An empty list shows a placeholder, but the closing link row below still renders.
    if (semaine.isEmpty()) {
        Text(
            text = "Aucune livraison cette semaine.",
            color = KP.gris,
            modifier = Modifier.padding(16.dp)
        )
    }
    semaine.forEach { livraison ->
        val problemes = livraison.i("problemes") ?: 0
        val validee = livraison.s("statut") == "validee"
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = livraison.s("fournisseur") ?: "Livraison",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = when {
                        // Validation is checked first, so an entry whose statut is not validee
                        // shows en cours even with problemes at 3.
                        !validee -> "en cours"
                        problemes > 0 -> "$problemes problème(s)"
                        else -> "conforme"
                    },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = when {
                        !validee -> KP.gris
                        problemes > 0 -> Palette.orange
                        else -> Palette.vert
                    }
                )
            }
            // Summary lines that only count received references are left out
            if (problemes > 0) livraison.s("resume")?.let { resume ->
                Text(
                    text = resume.split("\n").filterNot { it.endsWith("références reçues") }.joinToString("\n"),
                    fontSize = 13.sp,
                    color = KP.gris
                )
            }
        }
        SeparateurKP(16)
    }
    LigneKP(
        titre = "Bons, photos et historique",
        null,
        icone = Icons.Filled.LocalShipping,
        couleur = Palette.orange,
        onClick = { nav?.ouvrir("Livraisons") { ReserveLivraisonsSection(restoId).Content() } }
    )
}
