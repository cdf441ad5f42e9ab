/*
 * Renders the account view's action rows. Each row only sets a state flag and does no work itself.
 * For choixRestoState, the add row writes true and the move row writes false, so this one state
 * also records which of the two was picked.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

/** Section « Actions » — ajout/déplacement/retrait vers d'autres restaurants (filles de [CompteView]). */
@Composable
internal fun ColumnScope.CompteViewActions(
    autres: List<JSONObject>,
    role: String,
    choixRestoState: MutableState<Boolean?>,
    retraitState: MutableState<Boolean>,
) {
    // The add row needs at least one other restaurant and a role other than "resto". A "resto"
    // account only gets the move and remove rows.
    if (autres.isNotEmpty() && role != "resto") {
        LigneKP(
            "Ajouter aussi à un autre restaurant", null,
            icone = Icons.Filled.AddCircle, couleur = Palette.vert, false,
            onClick = { choixRestoState.value = true },
        )
        SeparateurKP()
    }
    if (autres.isNotEmpty()) {
        LigneKP(
            "Déplacer vers un autre restaurant", null,
            icone = Icons.Filled.SwapHoriz, couleur = Palette.bleu, false,
            onClick = { choixRestoState.value = false },
        )
        SeparateurKP()
    }
    // The remove row has no condition, so it shows even when there are no other restaurants.
    LigneKP(
        "Retirer de ce restaurant", null,
        icone = Icons.Filled.PersonRemove, couleur = Palette.rouge, false,
        onClick = { retraitState.value = true },
    )
}
