/*
 * Draws one row of three equal-width counters: the percentage, the done count and the undone count
 * read from b.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ColumnScope.MenageSectionCompteurs(b: JSONObject, pct: Int?) {
    // Compteurs de la semaine
    Row(Modifier.padding(12.dp)) {
        val pctTxt = if (pct == null) "—" else "$pct %"
        // Null shows a grey dash; 90 and up is green, 70 to 89 orange, lower red, so 75 is orange.
        val pctColor = if (pct == null) KP.gris else if (pct >= 90) Palette.vert else if (pct >= 70) Palette.orange else Palette.rouge
        Compteur(pctTxt, "fait", pctColor, Modifier.weight(1f))
        Compteur(b.optInt("faits").toString(), "faites", Palette.vert, Modifier.weight(1f))
        // A missing "pasFaits" key reads as 0 through optInt and turns grey.
        Compteur(b.optInt("pasFaits").toString(), "pas faites", if (b.optInt("pasFaits") == 0) KP.gris else Palette.rouge, Modifier.weight(1f))
    }
}
