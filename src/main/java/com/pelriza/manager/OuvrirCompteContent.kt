/*
 * Builds a member's account screen: CompteView receives the current user, the member, and every
 * manager or gerant in all except the entry whose id equals rid.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

class OuvrirCompteContent(
    private val current: JSONObject,
    private val all: List<JSONObject>,
    private val member: JSONObject,
    private val rid: String,
) {
    @Composable
    operator fun invoke() {
        val autres = all.filter {
            it.optString("id") != rid && (s(it, "role") == "manager" || s(it, "role") == "gerant")
        }
        CompteView(current, autres, member)
    }
}
