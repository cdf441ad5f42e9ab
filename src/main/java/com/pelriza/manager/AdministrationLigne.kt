/*
 * Renders one tappable row that pushes the administration screen for the given manager model; when
 * nav is null, the tap does nothing.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Insights
import androidx.compose.runtime.Composable

@Composable
internal fun AdministrationLigne(nav: Nav?, modele: ManagerModele) {
    LigneKP("Administration Kitchen Pulse",
        "Utilisation, restaurants, demandes d'accès, problèmes signalés",
        Icons.Filled.Insights, Palette.orange, onClick = {
        nav?.ouvrir("Administration") { AdminView(modele) }
    })
}
