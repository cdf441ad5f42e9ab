/*
 * Toggles an item's monte flag through extra, with a missing flag counting as false, then calls
 * journal after the write.
 */
package com.pelriza.manager

import org.json.JSONObject

internal suspend fun setMonteExtra(modele: ReserveModele, json: JSONObject) {
    val key = json.s("name").orEmpty()
    val current = json.b("monte") ?: false
    modele.extra(key, mapOf("monte" to !current))
    modele.journal()
}
