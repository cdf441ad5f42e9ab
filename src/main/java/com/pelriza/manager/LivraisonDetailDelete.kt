/*
 * Adds a red LigneKP delete entry inside a column; its action only sets confirmerSuppression to
 * true and deletes nothing itself.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.LivraisonDetailDelete(
    confirmerSuppression: MutableState<Boolean>
) {
    LigneKP("Supprimer ce bon de livraison", null, Icons.Filled.Delete, Palette.rouge, false) { confirmerSuppression.value = true }
}
