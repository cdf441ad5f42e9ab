package com.pelriza.manager

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

/**
 * Surface qui applique les couleurs de fond et de texte du thème au contenu.
 */
@Composable
fun ThemeKPSurface(c: Couleurs, contenu: @Composable () -> Unit) {
    // contentColor makes nested text and icons default to c.texte.
    Surface(color = c.fond, contentColor = c.texte) { contenu() }
}
