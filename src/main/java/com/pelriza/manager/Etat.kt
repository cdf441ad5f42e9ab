/*
 * Closed set of app states: five singleton states, plus Resto, which carries a JSON object.
 */
package com.pelriza.manager

import org.json.JSONObject

// --- Modèles ---
sealed class Etat {
    data object Chargement : Etat()
    data object Connexion : Etat()
    data object Equipier : Etat()
    data object SansAcces : Etat()
    data object Manager : Etat()
    data class Resto(val r: JSONObject) : Etat()
}
