/*
 * Keeps a settings model and a group JSONObject; invoking the panel composes GroupeReglagesView
 * with both, passing null as its third argument.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

class GroupeReglagesPanel(
    private val reglagesModele: ReglagesModele,
    private val groupe: JSONObject
) {
    @Composable
    operator fun invoke() {
        GroupeReglagesView(reglagesModele, groupe, null)
    }
}
