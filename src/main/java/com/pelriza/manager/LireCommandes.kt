/*
 * Reads commandes.json through Api.tabletteLire, sending dernier as a and lancement as b.
 */
package com.pelriza.manager

internal suspend fun lireCommandes(url: String, dernier: Long, lancement: Long): String =
    Api.tabletteLire(url, "commandes.json?a=$dernier&b=$lancement")
