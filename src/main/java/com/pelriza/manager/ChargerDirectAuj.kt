package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.time.LocalDate

// En panne, on garde le dernier résultat (fail-soft) ; si « aujourd'hui » est la période
// sélectionnée, on recharge aussi les statistiques.
suspend fun chargerDirectAuj(modele: StatsModele, rid: String?, directAuj: MutableState<JSONObject?>, selection: MutableState<LocalDate?>) {
    // Does nothing, not even the fetch, unless modele.enCours is true.
    if (!modele.enCours) return
    val path = "api/manager/restaurants/$rid/ventes-direct?jours=7"
    val rAuj = try {
        val body = Api.obj(path)
        body.o("direct")
    } catch (e: Exception) {
        directAuj.value  // fail-soft : dernier résultat connu
    }
    directAuj.value = rAuj
    // Reloads only when the selected day is jourServiceStat(); rid!! throws on null rid, after
    // directAuj is already updated.
    if (selection.value == jourServiceStat()) modele.charger(rid!!, true)
}
