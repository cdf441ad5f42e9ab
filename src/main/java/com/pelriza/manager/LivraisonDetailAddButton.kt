/*
 * Draws one blue "Ajouter un produit" row with an add icon as a composable over ColumnScope.
 * Tapping it only sets the caller's shared ajout flag to true.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LivraisonDetailAddButton(
    private val ajout: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(section: ColumnScope) {
        LigneKP("Ajouter un produit", null, Icons.Filled.Add, Palette.bleu, false) { ajout.value = true }
    }
}
