/*
 * Builds the notifications settings screen: a fixed emergency-call row, then one row per object in
 * the settings' "notifs" array. Each row's switch reads its state from the "mesNotifs" object
 * under that entry's "cle". A change goes to reglages.majNotif in a coroutine scope remembered by
 * the screen. Errors from the model are shown below the block.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** « Notifications » : ce qui arrive sur le téléphone de ce compte, une bascule par notification. */
@Composable
fun NotificationsView(rm: ReglagesModele) {
    val portee = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // If rm.r is null or lacks "mesNotifs", an empty JSONObject is passed, so optBoolean
        // returns false and every switch shows off.
        BlocKP { NotificationsViewColumnContent(rm, rm.r?.o("mesNotifs") ?: JSONObject(), portee) }
        MessageErreur(rm.message)
    }
}

@Composable
private fun ColumnScope.NotificationsViewColumnContent(
    reglages: ReglagesModele,
    etats: JSONObject,
    scope: CoroutineScope,
) {
    LigneKP("Appel d'urgence", "Toujours : ne se coupe pas",
        Icons.Filled.Campaign, Palette.rouge, false)
    for (notif in reglages.r?.a("notifs").objets()) {
        // A separator goes before each entry, so it also divides the emergency row from the first
        // entry.
        SeparateurKP()
        // The same "groupe" string selects both the row's icon and its colour.
        val groupe = notif.optString("groupe")
        LigneKP(notif.optString("libelle"), null, trailing = {
            InterrupteurKP(etats.optBoolean(notif.optString("cle"))) {
                scope.launch { reglages.majNotif(notif.optString("cle"), it) }
            }
        }, icone = groupe.iconeGroupe(), couleur = groupe.couleurOnglet())
    }
}
