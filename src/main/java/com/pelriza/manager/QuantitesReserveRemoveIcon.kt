/*
 * Draws a red remove-circle icon whose content description names the item by its "name" field, or
 * is empty if that field is missing.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun QuantitesReserveRemoveIcon(a: JSONObject) {
    Icon(Icons.Filled.RemoveCircle, "Supprimer " + a.optString("name"), tint = Palette.rouge)
}
