/*
 * Builds the Masse salariale tile, which shows the value msP and the target msCible, both
 * formatted by texteMasse and with the colour picked by couleurMasse. A click opens the detail
 * view through detailMS.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class MasseSalarialeTuile(
    private val msP: Double?,
    private val msCible: Double,
    private val msPa: Double?,
    private val detailMS: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The points badge appears only when both msP and msPa are non-null, and it shows their
        // difference, so 31.0 and 29.5 give 1.5. The click lambda is wrapped in remember, so the
        // tile keeps one instance across recompositions.
        Tuile(
            modifier,
            "ms",
            "Masse salariale",
            valeur = texteMasse(msP),
            sousTitre = "objectif ${texteMasse(msCible)}",
            contenu = @Composable { if (msP != null && msPa != null) BadgePoints(msP - msPa) },
            couleurValeur = couleurMasse(msP, msCible), onClick = remember { { _: String ->
                NavMasse.reinitialiser()
                // NavMasse.reinitialiser() runs first on every click, and only then does detailMS
                // become true.
                detailMS.value = true
            } }
        )
    }
}
