/*
 * Shows two rows that each open a change flow by writing a key into shared state: "mdp" for the
 * password, "email" for the address.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MonCompteChangeContent(
    private val changement: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(columnScope: ColumnScope) {
        // Tapping only sets the state value; no request is sent from here.
        LigneKP(
            titre = "Changer de mot de passe",
            sousTitre = "Confirmé par un code envoyé par e-mail",
            icone = Icons.Filled.Lock,
            couleur = Palette.bleu,
            onClick = { changement.value = "mdp" },
        )
        SeparateurKP()
        // Writes "email", replacing any key set by the row above, so the last tap decides which
        // flow opens.
        LigneKP(
            titre = "Changer d'adresse e-mail",
            sousTitre = "Un code est envoyé à la nouvelle adresse",
            icone = Icons.Filled.Email,
            couleur = Palette.bleu,
            onClick = { changement.value = "email" },
        )
    }
}
