/*
 * Holds the text, colours and seconds on screen of one full-screen announcement.
 */
package com.pelriza.manager

import androidx.compose.ui.graphics.Color

data class Annonce(
    val titre: String,
    val texte: String,
    val sous: String = "",
    val fond: Color = Color(0xFF101113),
    val couleur: Color = Color.White,
    val secondes: Int = 20,
)
