/*
 * Renders one switch per entry of DROITS. A switch is on when its right appears in the account's
 * "droits" array. Each toggle rebuilds the complete list of rights and passes it to majCompte with
 * the current scope and states.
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

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Section « Droits » — bascules filles de [CompteView]. */
@Composable
internal fun ColumnScope.CompteViewDroits(
    portee: CoroutineScope,
    rid: String,
    uid: Int,
    mState: MutableState<JSONObject>,
    messageState: MutableState<String?>,
) {
    // These are read from mState's current JSON on each recomposition. The switches therefore
    // follow whatever mState holds at that moment.
    val droits = mState.value.tableau("droits").textes()
    DROITS.forEachIndexed { i, droit ->
        if (i > 0) SeparateurKP(16)
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // If a right has no entry in LIBELLES_DROITS, its raw key is shown instead.
            Text(LIBELLES_DROITS[droit] ?: droit, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            InterrupteurKP(droit in droits) { on ->
                // Liste complète des droits, avec ou sans celui-ci.
                val nouveaux = droits.filter { it != droit } + if (on) listOf(droit) else emptyList()
                majCompte(portee, rid, uid, mState, messageState, mapOf("droits" to nouveaux))
            }
        }
    }
}
