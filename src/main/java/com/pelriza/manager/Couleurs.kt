/*
 * Holds a set of interface colours plus the sombre flag, passed around together as one value.
 */
package com.pelriza.manager

import androidx.compose.ui.graphics.Color

data class Couleurs(
    val fond: Color, val carte: Color, val actifFond: Color,
    val gris: Color, val trait: Color, val texte: Color, val sombre: Boolean
)
