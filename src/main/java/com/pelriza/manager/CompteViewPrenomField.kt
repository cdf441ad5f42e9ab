/*
 * Lets the user edit the prénom stored in the account held in m and save it. The text field keeps
 * a local draft, and the save button sends the trimmed draft to compteViewMaj with rid, uid and
 * the message state, then sets info to a confirmation.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Prénom — le nom affiché sur la tablette.
 */
internal class CompteViewPrenomField(
    private val m: MutableState<JSONObject>,
    private val portee: CoroutineScope,
    private val rid: String,
    private val uid: Int,
    private val message: MutableState<String?>,
    private val info: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Keyed on m.value, so the draft resets to the stored prénom whenever the account object
        // in m is replaced.
        var prenom by remember(m.value) {
            mutableStateOf(m.value.s("prenom") ?: "")
        }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                ChampKP(prenom, { prenom = it }, "Prénom")
            }
            Spacer(Modifier.width(10.dp))
            // Compares the trimmed draft, so " Léa " against a stored "Léa" counts as unchanged.
            val inchange = prenom.trim() == (m.value.s("prenom") ?: "")
            // Enabled only with at least two characters after trimming and a real change: "A"
            // stays disabled.
            BoutonKP("Enregistrer", enabled = prenom.trim().length >= 2 && !inchange,
                modifier = Modifier.width(130.dp)) {
                // The confirmation is set on the same click, right after compteViewMaj is called.
                portee.compteViewMaj(rid, uid, m, message, mapOf("prenom" to prenom.trim())); info.value = "Prénom enregistré : il s'affiche sur la tablette."
            }
        }
    }
}
