/*
 * Left-arrow icon for the previous day, blue while idx is above 0 and grey at the first index.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun IcoGauche(idx: Int) {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Jour précédent",
        tint = if (idx > 0) Palette.bleu else KP.gris)
}
