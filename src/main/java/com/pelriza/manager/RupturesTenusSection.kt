/*
 * Renders one row per held out-of-stock product, with dividers between rows, showing the product
 * name resolved through nomB and either who holds the outage or a notice that alerts stay off
 * until reactivation. Rows with no holder offer an "Annuler" link that passes the product key and
 * a fixed reason to raisonPour, together with the shared scope, url, prenom, d and message states.
 */
package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Contenu de la section des produits tenus en rupture : chaque ligne indique qui tient la rupture,
 *  ou, faute de responsable, propose « Annuler » pour la signaler comme un oubli. */
@Composable
internal fun ColumnScope.RupturesTenusSection(
    tenus: List<JSONObject>,
    scope: CoroutineScope,
    url: String,
    nomB: (String) -> String,
    prenom: MutableState<String>,
    d: MutableState<JSONObject?>,
    message: MutableState<String?>,
) {
    // Dividers go only between rows, so an empty list draws nothing and one row gets none.
    tenus.forEachIndexed { index, tenu ->
        if (index > 0) SeparateurKP(16)
        // optString yields an empty string when "name" is absent, and that key still feeds both
        // label and action.
        val cle = tenu.optString("name")
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text the remaining width, pushing the link to the row's end.
            Column(Modifier.weight(1f)) {
                Text(nomB(cle), color = KP.gris, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    tenu.s("heldBy")?.let { "Rupture : $it" }
                        ?: "Plus d'alerte jusqu'à la réactivation sur la borne",
                    fontSize = 12.sp,
                    color = KP.gris,
                )
            }
            // Same heldBy test as the subtitle, so the link appears exactly when the fallback
            // notice does.
            if (tenu.s("heldBy") == null) {
                Text(
                    "Annuler",
                    color = Palette.bleu,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable { raisonPour(scope, url, prenom, d, message, cle, "Oubli : à réactiver") }.padding(6.dp),
                )
            }
        }
    }
}
