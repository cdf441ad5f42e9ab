package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun ColumnScope.NotificationsViewColumnContent(
    reglages: ReglagesModele,
    etats: JSONObject,
    scope: CoroutineScope,
) {
    LigneKP("Appel d'urgence", "Toujours : ne se coupe pas",
        Icons.Filled.Campaign, Palette.rouge, false)
    // One row per notification object, each with its own switch.
    for (notif in reglages.r?.a("notifs").objets()) {
        // The separator goes before each row, so the fixed row above is divided from the first one
        // and none trails the last.
        SeparateurKP()
        val groupe = notif.optString("groupe")
        LigneKP(notif.optString("libelle"), null, trailing = {
            InterrupteurKP(etats.optBoolean(notif.optString("cle"))) {
                scope.launch { reglages.majNotif(notif.optString("cle"), it) }
            }
        }, icone = iconeGroupe(groupe), teinte = couleurOnglet(groupe))
    }
}
