/*
 * Draws a previous or next arrow icon, called like a composable function through invoke.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class FlecheDetailIcone(private val sens: Int, private val actif: Boolean) {
    @Composable
    operator fun invoke() {
        val vector = if (sens < 0) Icons.AutoMirrored.Filled.KeyboardArrowLeft else Icons.AutoMirrored.Filled.KeyboardArrowRight
        val s = if (sens < 0) "Précédent" else "Suivant"
        // Inactive arrows are dimmed grey at 40% alpha, and active ones are blue.
        val l = if (actif) Palette.bleu else KP.gris.copy(alpha = 0.4f)
        Icon(imageVector = vector, contentDescription = s, tint = l)
    }
}
