package com.pelriza.manager

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

// Toutes les requêtes lancées en PARALLÈLE (async) : ~1 aller-retour au
// lieu d'un par restaurant.
internal suspend fun ventesDirectTous(restos: List<JSONObject>, ecart: Int): Map<String, JSONObject?> =
    coroutineScope { restos.map { async { ventesDirect(it, ecart) } }.awaitAll().toMap() }
