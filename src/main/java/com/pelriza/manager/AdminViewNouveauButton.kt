/*
 * Adds one LigneKP row with a blue add icon; its trailing lambda sets nouveau to true, and
 * whatever reads that shared state decides what opens.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.AdminViewNouveauButton(nouveau: MutableState<Boolean>) {
    LigneKP(
        "Nouveau restaurant et son gérant",
        null,
        Icons.Filled.AddCircle,
        Palette.bleu,
        false
    ) { nouveau.value = true }
}
