/*
 * Right-arrow icon for the next day, blue while idx is below the last index of points and grey
 * otherwise; for example, idx 0 with a single point gives grey.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import java.time.LocalDate
import kotlin.Pair

@Composable
internal fun IcoDroite(idx: Int, points: List<Pair<LocalDate, Double>>) {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Jour suivant",
        tint = if (idx < points.size - 1) Palette.bleu else KP.gris)
}
