/*
 * Lists the modules switched on in settings, one row each, with a trailing switch that sets that
 * module's Telegram flag; an empty list shows a hint instead.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.TelegramViewModuleList(settings: JSONObject, scope: CoroutineScope, modele: ManagerModele, state: MutableState<String?>) {
    // Comparing with true drops keys whose value is false or missing, so only modules explicitly
    // switched on are listed.
    val actifs = MODULES.filter { (key, _, _) -> boolMap(settings, "modules")[key] == true }
    if (actifs.isEmpty()) Text("Active d'abord un module (Attente, Avis, Ménage).", Modifier.padding(16.dp), color = KP.gris, fontSize = 14.sp)
    actifs.forEachIndexed { index, (key, label, icon) ->
        if (index > 0) SeparateurKP()
        LigneKP(titre = label, sousTitre = null, icone = icon, couleur = couleurModule(key), trailing = {
            TelegramViewToggleContent(settings, key, scope, modele, state)
        })
    }
}
