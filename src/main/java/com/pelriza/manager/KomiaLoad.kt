package com.pelriza.manager

import androidx.compose.runtime.MutableState

// Chargement Komia ; en cas d'erreur l'état passe à null.
suspend fun loadKomia(
    rid: String,
    etat: MutableState<org.json.JSONObject?>,
) {
    // Any exception from Api.obj replaces the earlier data with null.
    val k = try { Api.obj("api/manager/restaurants/$rid/komia") } catch (_: Exception) { null }
    etat.value = k
}
