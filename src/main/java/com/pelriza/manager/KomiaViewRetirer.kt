/*
 * Shows a red row without an arrow that offers to remove Komia access; tapping it only sets
 * confirmer to true and leaves the removal to the caller.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun KomiaViewRetirer(confirmer: MutableState<Boolean>) {
    LigneKP("Retirer l'accès à Komia", null, icone = Icons.Filled.LinkOff,
        couleur = Palette.rouge, fleche = false) { confirmer.value = true }
}
