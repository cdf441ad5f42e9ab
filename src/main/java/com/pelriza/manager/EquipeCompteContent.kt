package com.pelriza.manager

import androidx.compose.runtime.Composable

import org.json.JSONObject

// Ma fiche + les autres comptes de rôle manager ou gérant.
fun EquipeCompteContent(
    r: JSONObject,
    tous: List<JSONObject>,
    m: JSONObject,
    rid: String,
): @Composable () -> Unit = {
    CompteView(r, tous.filter { it.optString("id") != rid && (it.s("role") == "manager" || it.s("role") == "gerant") }, m)
}
