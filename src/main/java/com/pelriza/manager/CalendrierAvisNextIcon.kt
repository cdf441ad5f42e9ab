/*
 * Draws the next-month arrow icon, with a tint chosen from the month offset held in shared state.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CalendrierAvisNextIcon(decalage: MutableState<Long>) {
    val keyboardArrowRight = Icons.AutoMirrored.Filled.KeyboardArrowRight
    // Only a negative offset picks Palette.bleu; zero or positive uses KP.gris, so -1 gives
    // Palette.bleu and 0 gives KP.gris.
    val tint = if (decalage.value < 0L) Palette.bleu else KP.gris
    Icon(imageVector = keyboardArrowRight, contentDescription = "Mois suivant", tint = tint)
}
