package com.pelriza.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Liste des restaurants du compte et celui qui est ouvert.
 *
 * Le téléphone réaffiche d'abord la réponse mise en cache ([Api.meEnCache])
 * plutôt que de rester vide.
 */
class ManagerModele {

    var restos by mutableStateOf<List<JSONObject>>(emptyList())
    var choisi by mutableStateOf<JSONObject?>(null)
    var message by mutableStateOf<String?>(null)
    var admin by mutableStateOf(false)

    /** Charge (ou rafraîchit) le catalogue. */
    suspend fun charger() {
        // 1) Affichage immédiat depuis la réponse mise en cache (voir Api.meEnCache).
        if (restos.isEmpty()) {
            // The cache is only read while the list is empty, so a later call never overwrites
            // data already fetched from the network.
            Api.meEnCache()?.let { cache ->
                val enCache = cache.jsonArray("restaurants").objets()
                // An empty cached list changes nothing, and the network step decides the state.
                if (enCache.isNotEmpty()) {
                    restos = enCache
                    admin = cache.optBoolean("admin")
                    choisi = Api.prefs.getString("restoChoisi", null)
                        ?.let { id -> enCache.firstOrNull { it.optString("id") == id } }
                        ?: enCache.firstOrNull()
                }
            }
        }
        // 2) Rafraîchissement réseau : en cas d'échec, le message d'erreur est
        //    retenu et la liste déjà affichée reste en place.
        try {
            val rep = Api.me()
            admin = rep.optBoolean("admin")
            restos = rep.jsonArray("restaurants").objets()
            // Garde le restaurant ouvert, à défaut le choix mémorisé, à défaut le premier.
            val revenu = Api.prefs.getString("restoChoisi", null)
            // Matches by id because the fresh list holds new objects; choisi still refers to the
            // previous selection here.
            choisi = restos.firstOrNull { it.optString("id") == choisi?.optString("id") }
                ?: restos.firstOrNull { it.optString("id") == revenu }
                ?: restos.firstOrNull()
            // The previous error is cleared only once a refresh succeeds.
            message = null
        } catch (e: Exception) {
            message = e.message
        }
    }
}
