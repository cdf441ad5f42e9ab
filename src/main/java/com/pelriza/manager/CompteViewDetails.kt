/*
 * Shows the account summary as three label and value rows: e-mail and role from the account held
 * in m, restaurant name from r. Reading m.value during composition makes the rows follow any
 * replacement of that account.
 */
package com.pelriza.manager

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
import org.json.JSONObject

/** E-mail · rôle · restaurant d'attache : les infos du compte, lisibles d'un coup d'œil. */
internal class CompteViewDetails(
    private val role: String?,
    private val r: JSONObject,
    private val m: MutableState<JSONObject>,
) {
    @Composable
    fun ColumnScope.Content() {
        val infos = listOf(
            "E-mail" to m.value.optString("email"),
            "Rôle" to if (role == "resto") "Tablette · écran ${if (m.value.s("ecran") == "cuisine") "cuisine" else "devant"}" else role!!.titreRole(),
            "Restaurant" to r.optString("name"),
        )
        infos.forEachIndexed { i, (etiquette, valeur) ->
            if (i > 0) SeparateurKP(16)
            Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.Top) {
                Text(etiquette, Modifier.weight(1f), color = KP.gris, fontSize = 15.sp)
                Text(valeur, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
