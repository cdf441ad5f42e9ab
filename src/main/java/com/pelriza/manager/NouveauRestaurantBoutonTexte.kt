/*
 * Label for a dialog's dismiss button: "Annuler" while fait is still null, "Fermer" once it holds
 * a JSONObject.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun RowScope.NouveauRestaurantBoutonTexte(fait: MutableState<JSONObject?>) {
    Text(if (fait.value == null) "Annuler" else "Fermer")
}
