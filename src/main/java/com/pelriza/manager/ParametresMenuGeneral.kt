/*
 * Renders three settings rows for appearance, notifications and tabs, each with a subtitle and a
 * colored icon, joined by dividers. A tap pushes the matching screen onto nav, titled like the
 * row.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Bloc des Réglages : apparence, notifications et onglets. */
class ParametresMenuGeneral(
    private val nav: Nav?,
    private val rm: ReglagesModele,
    private val r: JSONObject,
    private val apresOnglets: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        LigneKP("Apparence", "Clair, sombre ou automatique", Icons.Filled.Contrast, KP.gris) {
            // A null nav makes each row's tap a no-op.
            nav?.ouvrir("Apparence") { ApparenceContent() }
        }
        SeparateurKP()
        LigneKP("Notifications", "Ce qui arrive sur ton téléphone", Icons.Filled.Notifications, Palette.rouge) {
            // The notifications screen receives the same ReglagesModele instance rm.
            nav?.ouvrir("Notifications") { NotificationsSection(rm) }
        }
        SeparateurKP()
        LigneKP("Onglets de l'appli", "Les onglets affichés en haut du Service", Icons.Filled.GridView, Palette.bleu) {
            // The JSON object r and the apresOnglets callback go to the tabs screen, which decides
            // when the callback runs.
            nav?.ouvrir("Onglets de l'appli") { EcransServiceSection(r, apresOnglets) }
        }
    }
}
