/*
 * Row label that reads the shared flag, so it recomposes and switches between "Fermer" and
 * "Régler".
 */
package com.pelriza.manager

import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

// Libellé du bouton de réglage.
class IndicesPeriodesReglageText(private val reglage: MutableState<Boolean>) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() {
        Text(if (reglage.value) "Fermer" else "Régler")
    }
}
