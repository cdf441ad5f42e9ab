package com.pelriza.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Shows the same content the "fiche" step opens as "Informations".
 */
@Composable
private fun InformationsContent(r: JSONObject, modele: ManagerModele) {
    InformationsView(r, modele)
}
