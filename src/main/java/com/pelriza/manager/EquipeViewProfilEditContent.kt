/*
 * Renders ProfilView for profile p, which may be null, passing r and tous through unchanged.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

class EquipeViewProfilEditContent(
    private val r: JSONObject,
    private val tous: List<JSONObject>,
    private val p: JSONObject?,
) {
    @Composable operator fun invoke() { ProfilView(r, tous, p) }
}
