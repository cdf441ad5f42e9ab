// Remplaçant du serveur de l'appli : écran du restaurant (t/{jeton}/…), attente, commandes de la caisse.
package com.pelriza.serveur

import org.json.JSONObject

fun Serveur.routesTablette() {
    // L'état de l'écran du restaurant ; les ruptures viennent de RoutesRuptures.
    route("GET", "t/{jeton}/data.json") { req ->
        val r = req.ecran()
        JSONObject().put("serverTime", System.currentTimeMillis()).put("ruptures", rupturesJson(r))
    }
}
