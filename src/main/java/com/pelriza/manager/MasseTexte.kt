/*
 * A Composable wrapper that draws the headline mass string in large, black-weight, single-line
 * text.
 */
package com.pelriza.manager

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** La grande masse, colorée selon couleurMasse(p, cible) une fois prête, grisée sinon. */
private class MasseTexte(
    private val pret: Boolean,
    private val p: Double?,
    private val cible: Double,
) {
    /**
     * The text arrives with each call, while readiness, value and target are fixed for the
     * instance.
     */
    @Composable
    operator fun invoke(it: String) =
        Text(
            it,
            color = if (pret) couleurMasse(p, cible) else KP.gris,
            fontSize = 38.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
}
