/*
 * Draws a blue add-circle icon whose accessibility description names the zone zn.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun QuantitesReserveAddIcon(zn: String) {
    Icon(Icons.Filled.AddCircle, "Ajouter dans " + zn, tint = Palette.bleu)
}
