package com.pelriza.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.json.JSONObject

/**
 * Réglages d'un restaurant : charge les valeurs puis les
 * enregistre une à une dès qu'on les touche.
 */
class ReglagesModele(val restoId: String) {
    /**
     * Null until the first successful load. Edits made before then update no local state, but
     * their POST is still sent.
     */
    var r by mutableStateOf<JSONObject?>(null)
    var message by mutableStateOf<String?>(null)

    suspend fun charger() {
        try {
            r = Api.obj("api/manager/restaurants/$restoId/reglages")
            message = null
        } catch (e: Exception) {
            message = e.message
        }
    }

    fun valeurs(): JSONObject = r?.o("valeurs") ?: JSONObject()

    /** Applique puis enregistre UNE valeur ; en cas d'échec, recharge la vérité. */
    suspend fun maj(cle: String, v: Any?) {
        r?.o("valeurs")?.put(cle, v)   // mute l'instance en place
        // Mutating in place keeps the same reference, so the state would not notice. A fresh copy
        // makes it differ and triggers recomposition.
        r = r?.let { JSONObject(it.toString()) } // ...puis réassigne → recomposition
        try {
            val out = Api.obj(
                "api/manager/restaurants/$restoId/reglages", "POST", mapOf("valeurs" to mapOf(cle to v)),
            )
            // The server's reply replaces the whole "valeurs" object, not only this key.
            r?.put("valeurs", out.o("valeurs"))
            r = r?.let { JSONObject(it.toString()) }
            message = null
        } catch (e: Exception) {
            message = e.message
            charger() // annulation : recharge la vérité
        }
    }

    /** Heure choisie (« HH:mm ») d'un réglage de type heure. */
    suspend fun choixHeure(cle: String, h: String) = maj(cle, h)

    /** Valeur choisie d'un réglage de type choix. */
    suspend fun choixSegment(cle: String, v: String) = maj(cle, v)

    /** Coche/décoche UNE colonne de notification ; en cas d'échec, recharge. */
    suspend fun majNotif(cle: String, on: Boolean) {
        // Notification preferences use an endpoint that is not scoped to restoId, but the reload
        // on failure still goes through this restaurant's settings.
        r?.o("mesNotifs")?.put(cle, on) // réassigné ci-dessous
        r = r?.let { JSONObject(it.toString()) }
        try {
            val out = Api.obj(
                "api/manager/notifications", "POST", mapOf("prefs" to mapOf(cle to on)),
            )
            r?.put("mesNotifs", out.o("mesNotifs"))
            r = r?.let { JSONObject(it.toString()) }
            message = null
        } catch (e: Exception) {
            message = e.message
            charger()
        }
    }
}
