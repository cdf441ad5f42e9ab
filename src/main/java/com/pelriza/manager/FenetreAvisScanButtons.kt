package com.pelriza.manager

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A count button shows as active only while the free-text entry is blank, so typed text overrides
 * the chosen count.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.FenetreAvisScanButtons(
    n: MutableState<Int?>,
    autre: MutableState<String>,
) {
    // Un bouton par nombre de scans de 0 à 4 ; en choisir un efface la saisie libre.
    (0..4).forEach { i ->
        GrosBouton(
            texte = i.toString(),
            actif = n.value == i && autre.value.isBlank(),
            modifier = Modifier.width(90.dp),
            onClick = { n.value = i; autre.value = "" },
        )
    }
}
