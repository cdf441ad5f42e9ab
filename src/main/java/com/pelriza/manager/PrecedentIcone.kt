package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Flèche « précédent » du sélecteur de période (libellé propre à la vue Semaine / Mois). */
private class PrecedentIcone(private val semaine: Boolean) {
    @Composable
    operator fun invoke() {
        // The text is the content description read by accessibility services. The auto-mirrored
        // arrow flips in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            if (semaine) "Semaine précédente" else "Mois précédent",
            tint = Palette.bleu,
        )
    }
}
