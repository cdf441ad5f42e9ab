/*
 * Draws one red row that, when tapped, pushes a References page holding ReferencesView for
 * tablette with an empty callback; with a null nav the tap does nothing.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.GroupeReglagesLigne(nav: Nav?, tablette: String) {
    LigneKP(
        "Gérer les références", "Ajouter, renommer, relier, demandes de l'équipe",
        Icons.AutoMirrored.Filled.ListAlt, Palette.rouge,
        onClick = { nav?.ouvrir("Références") { ReferencesView(tablette) {} } }
    )
}
