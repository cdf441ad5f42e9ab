/*
 * Renders PrenomsEquipe for the given JSON within the calling column.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun ColumnScope.EquipeViewPrenoms(r: JSONObject) {
    PrenomsEquipe(r)
}
