/*
 * Builds the settings column that decides which tabs appear in Service, with one switch row per
 * tab and separators between rows. For a manager, the "msg" tab's switch controls the
 * "messagesGerant" preference and starts a background notification update. Every other switch adds
 * its tab id to, or removes it from, the shared hidden set. That set is saved as a comma-joined
 * string, and apres is called after each change.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Écrans accessibles du service + case « Messages » pour le gérant.
 *  On ne peut pas s’enfermer : au moins un écran reste toujours visible. */
class EcransServiceViewColumn(
    private val onglets: List<OngletDef>,
    private val r: JSONObject,
    private val apres: () -> Unit,
    private val masques: MutableState<Set<String>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Read from preferences only once, when the composable first enters composition; after
        // that, changes come only from the switch.
        var msgGerant by remember { mutableStateOf(Api.prefs.getBoolean("messagesGerant", false)) }
        onglets.forEachIndexed { i, onglet ->
            if (i > 0) SeparateurKP()
            // Only this combination gets the preference switch; for any other role the message tab
            // is handled like a normal tab through masques.
            if (onglet.id == "msg" && r.s("role") == "manager") {
                // Pour le gérant, la case « Messages » pilote la préférence « messagesGerant ».
                LigneKP("Messages de l'équipe", null, onglet.icone, Palette.bleu, trailing = {
                    InterrupteurKP(msgGerant, {
                        msgGerant = it
                        Api.prefs.edit().putBoolean("messagesGerant", it).apply(); apres()
                        // The launch runs on the IO dispatcher, outside the composition's
                        // lifetime, and starts only after the preference is written and apres has
                        // run.
                        CoroutineScope(Dispatchers.IO).launch { ecransServiceNotificationsUpdate(it) }
                    })
                })
            } else LigneKP(onglet.titre, null, onglet.icone, Palette.bleu, trailing = {
                InterrupteurKP(onglet.id !in masques.value, { v ->
                    masques.value = if (v) masques.value - onglet.id
                    else if (masques.value.size < onglets.size - 1) masques.value + onglet.id else masques.value
                    // Sorting keeps the saved string the same whatever order ids were added in; it
                    // is rewritten even when the set did not change.
                    Api.prefs.edit().putString("ecransMasques", masques.value.sorted().joinToString(",")).apply(); apres()
                })
            })
        }
        Text("Choisis ce qui apparaît dans Service.", Modifier.padding(16.dp), color = KP.gris, fontSize = 13.sp)
    }
}
