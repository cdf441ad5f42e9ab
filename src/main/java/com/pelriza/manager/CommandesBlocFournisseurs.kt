package com.pelriza.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Contenu du bloc Fournisseurs : affiche [FournisseursView] pour le resto, avec le
 *  rappel `maj` qui reçoit la réponse du serveur. */
@Composable
private fun CommandesBlocFournisseurs(restoId: String, maj: (JSONObject) -> Unit) {
    // maj is handed through unchanged, so the caller gets the same callbacks.
    FournisseursView(restoId, maj)
}
