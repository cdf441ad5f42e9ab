/*
 * Adds a green LigneKP entry inside a column whose action sets the shared corriger flag back to
 * false.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.LivraisonDetailCorrect(
    corriger: MutableState<Boolean>
) {
    // Only writes the flag; the caller decides what false changes.
    LigneKP("Terminer la correction", null, Icons.Filled.CheckCircle, Palette.vert, false) { corriger.value = false }
}
