/*
 * Draws the forward arrow of the period selector. Its accessibility label depends on week or month
 * mode.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Flèche « suivant » du sélecteur de période : bleue tant que décalage < maxFutur,
 *  grisée sinon. */
private class SuivantIcone(
    private val semaine: Boolean,
    private val decalage: Int,
    private val maxFutur: Int,
) {
    @Composable
    operator fun invoke() {
        // The tint only signals the limit: at decalage == maxFutur the arrow turns grey, but this
        // class takes no click action itself.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            if (semaine) "Semaine suivante" else "Mois suivant",
            tint = if (decalage < maxFutur) Palette.bleu else KP.gris,
        )
    }
}
