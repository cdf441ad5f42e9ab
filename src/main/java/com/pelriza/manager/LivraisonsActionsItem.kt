/*
 * Draws the action buttons as one lazy-list item. The buttons never act directly: each click only
 * sets one of the shared Boolean states to true, and the caller watches those states to open its
 * pickers. Which flag the delivery button sets depends on whether `foursActifs` is empty.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class LivraisonsActionsItem(
    private val foursActifs: List<JSONObject>,
    private val gestionCmd: Boolean,
    private val envoi: MutableState<Boolean>,
    private val choixFournisseur: MutableState<Boolean>,
    private val choixSource: MutableState<Boolean>,
    private val choixCommande: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Actions
        Column(modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)) {
            // While `envoi` is true, the title switches to the sending label and clicks are
            // ignored. Otherwise, a non-empty `foursActifs` opens the supplier choice, and an
            // empty one sets `choixSource` instead.
            GrosBoutonAction(
                titre = if (envoi.value) "Envoi du bon…" else "Nouvelle livraison",
                sous = "Photo du bon, bien à plat",
                icone = Icons.Filled.DocumentScanner,
                couleur = Palette.bleu,
                onClick = { if (!envoi.value) { if (foursActifs.isNotEmpty()) choixFournisseur.value = true else choixSource.value = true } }
            )
            // Both checks must pass: with an empty `foursActifs`, the order button stays hidden
            // even when `gestionCmd` is true.
            if (gestionCmd && foursActifs.isNotEmpty()) {
                GrosBoutonAction(
                    titre = "Nouvelle commande",
                    sous = "Le message envoyé au fournisseur et ses ruptures",
                    icone = Icons.Filled.EditNote,
                    couleur = Palette.vert,
                    onClick = { choixCommande.value = true }
                )
            }
        }
    }
}
