package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Lecteurs et écrivains d'état du graphique de la journée.
private fun journeeValue(state: MutableState<JSONObject>): JSONObject = state.value
private fun boolValue(state: MutableState<Boolean>): Boolean = state.value
internal fun setBool(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun stringValue(state: MutableState<String>): String = state.value

// Regroupe les quarts de la journée par tranche de `separateur` minutes.
// Retourne une map début de tranche -> (n cumulé, ca cumulé).
private fun groupByTranche(
    separateur: Int,
    journee: org.json.JSONObject?
): Map<Int, Pair<Int, Int>> {
    // Keys keep the order in which tranches are first met in quarts, not sorted order.
    val acc = linkedMapOf<Int, Pair<Int, Int>>()
    // A null journee yields an empty map.
    val quarts = journee?.jsonArray("quarts")?.objets() ?: return acc
    for (q in quarts) {
        // m = minutes dans la journée ; on ramène au début de tranche.
        val debut = (q.optInt("m") / separateur) * separateur
        val (n, ca) = acc[debut] ?: (0 to 0)
        acc[debut] = (n + q.optInt("n")) to (ca + q.optInt("ca"))
    }
    return acc
}

private fun selectedTranche(state: MutableState<Int?>): Int? = state.value

// Sélectionne la tranche cliquée, ou la désélectionne si elle l'était déjà.
private fun toggleTranche(tranches: List<Tranche>, selection: MutableState<Int?>, index: Int) {
    val t = selectedTranche(selection)
    setSelectedTranche(selection, if (t == tranches[index].m) null else tranches[index].m)
}

private fun selectPreviousTranche(tranches: List<Tranche>, index: Int?, selection: MutableState<Int?>, prev: Int) {
    // index must be non-null and at least 1.
    setSelectedTranche(selection, tranches[index!! - 1].m)
}

private fun selectNextTranche(tranches: List<Tranche>, index: Int?, selection: MutableState<Int?>, next: Int) {
    // index must be non-null and below the last index.
    setSelectedTranche(selection, tranches[index!! + 1].m)
}
