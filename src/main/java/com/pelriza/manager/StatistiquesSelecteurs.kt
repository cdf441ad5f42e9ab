package com.pelriza.manager

import androidx.compose.runtime.Composable

/** En-tête : sélecteur de période + menu d'options. */
@Composable
fun StatistiquesSelecteurs(
    periodBar: @Composable () -> Unit,
    viewOptions: @Composable () -> Unit
) {
    // Call order fixes the emission order, so the period bar comes first.
    periodBar()
    viewOptions()
}
