/*
 * Draws the stock rows of one category from a list of JSON items. Tapping a row writes a
 * name/name/threshold triple into a shared state owned by the caller.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * ═══════════════════════════════════════════════════════════════════
 *  Réserve → Sous-onglet « AUTRES » (une catégorie)
 * ═══════════════════════════════════════════════════════════════════
 */
class ReserveAutresSection(
    private val autres: List<JSONObject>,
    private val category: String,
    private val inventaireDe: MutableState<Triple<String, String, String>?>,
) {

    @Composable
    fun ColumnScope.Content() {
        // Items with no "cat" value fall into "Autres", so that category also collects the
        // uncategorised ones.
        autres.filter { (it.s("cat") ?: "Autres") == category }.forEachIndexed { i, p ->
            if (i > 0) SeparateurKP(16)
            LigneStock(p.optString("name"), p.s("bas"), p.b("zero") == true) {
                // The name fills both first slots, unlike the fiche tab, which prefers "ref". A
                // missing "bas" becomes an empty string.
                inventaireDe.value = Triple(p.optString("name"), p.optString("name"), p.s("bas").orEmpty())
            }
        }
    }
}
