/*
 * Shows a red logout row. Tapping it signs out through Api in the given coroutine scope, then runs
 * the caller's callback.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MonCompteDeconnexionContent(
    private val portee: CoroutineScope,
    private val quandDeconnecte: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(columnScope: ColumnScope) {
        // The click lambda is remembered with the scope and callback as keys, so it is rebuilt
        // only when one of them changes.
        LigneKP(
            titre = "Se déconnecter",
            sousTitre = null,
            icone = Icons.AutoMirrored.Filled.Logout,
            couleur = Palette.rouge,
            onClick = remember(portee, quandDeconnecte) {
                {
                    // The callback runs only after deconnexion returns; if that call throws,
                    // quandDeconnecte is skipped.
                    portee.launch {
                        Api.deconnexion()
                        quandDeconnecte()
                    }
                }
            },
        )
    }
}
