/*
 * Draws one stock row per fiche entry and ignores the first value of each pair. Tapping a row
 * publishes a reference/name/threshold triple to a shared state.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * ═══════════════════════════════════════════════════════════════════
 *  Réserve → Sous-onglet « FICHE »
 * ═══════════════════════════════════════════════════════════════════
 */
class ReserveFicheSection(
    private val fiche: List<Pair<String, JSONObject>>,
    private val inventaireDe: MutableState<Triple<String, String, String>?>,
) {

    @Composable
    fun ColumnScope.Content() {
        fiche.forEachIndexed { i, (_, p) ->
            if (i > 0) SeparateurKP(16)
            LigneStock(p.optString("name"), p.s("bas"), p.b("bas0") == true) {
                // The reference falls back to the name when "ref" is absent. The row's flag above
                // reads "bas0", not "zero" as in the other-items tab.
                inventaireDe.value = Triple(p.s("ref") ?: p.optString("name"), p.optString("name"), p.s("bas").orEmpty())
            }
        }
    }
}
