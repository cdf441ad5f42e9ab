/*
 * Lists screen logins in two blocks, front then kitchen, each showing only resto-role members
 * whose screen matches. Tapping a member opens their account page on nav under their email. One
 * refresh counter feeds both blocks, and either block's callback increments it, so both recompose.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Tablet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Identifiants des écrans : l'écran de devant d'abord, puis la cuisine.
@Composable
fun ColumnScope.EquipeViewSection(
    nav: Nav?,
    r: JSONObject,
    tous: List<JSONObject>,
    rid: String?,
    membres: MutableState<List<JSONObject>>,
    rafraichir: MutableIntState,
) {
    val membresDuResto = { ecran: String ->
        membres.value.filter {
            // A member with no screen value counts as front.
            it.optString("role") == "resto" && (it.s("ecran") ?: "devant") == ecran
        }
    }
    // Ending in Unit fixes the lambda's return type whatever nav's ouvrir returns.
    val ouvrir = { m: JSONObject ->
        nav?.ouvrir(m.optString("email")) {
            OuvrirCompteContent(r, tous, m, rid!!)()
        }
        Unit
    }
    // rid must be non-null here, since !! throws otherwise.
    EcranIdentifiants(
        rid!!, "devant", "Écran de devant", "Comptoir : attente, avis, ménage",
        Icons.Filled.Tablet, Palette.bleu, membresDuResto("devant"), ouvrir, rafraichir.intValue,
    ) { rafraichir.intValue++ }
    SeparateurKP()
    EcranIdentifiants(
        rid!!, "cuisine", "Écran cuisine", "Attente seulement",
        Icons.Filled.LocalFireDepartment, Palette.orange, membresDuResto("cuisine"), ouvrir,
        rafraichir.intValue,
    ) { rafraichir.intValue++ }
}
