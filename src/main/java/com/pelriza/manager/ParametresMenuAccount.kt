/*
 * Renders two settings rows, separated by a divider, whose taps push the report-a-problem and
 * account screens onto nav under the row's title. The rid value and the logout callback are passed
 * through to those screens.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.runtime.Composable

/** Bloc des Réglages : Signaler un problème / Mon compte. */
class ParametresMenuAccount(
    private val nav: Nav?,
    private val rid: String?,
    private val quandDeconnecte: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        LigneKP("Signaler un problème", null, Icons.Filled.Feedback, Palette.orange) {
            // With a null nav, tapping either row does nothing.
            nav?.ouvrir("Signaler un problème") { SignalerContent(rid).Content() }
        }
        SeparateurKP()
        LigneKP("Mon compte", null, Icons.Filled.AccountCircle, KP.gris) {
            nav?.ouvrir("Mon compte") { MonCompteContent(quandDeconnecte).Content() }
        }
    }
}
