/*
 * Draws the eye icon for a password field from a shared visibility flag: shown passwords get the
 * crossed-out eye and hidden ones the open eye. The caller owns and toggles the flag.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Icône de l'œil (afficher/masquer). */
@Composable
fun ChampKPPasswordIcon(visible: MutableState<Boolean>) {
    Icon(if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        if (visible.value) "Masquer le mot de passe" else "Afficher le mot de passe", tint = KP.gris)
}
