/*
 * Toggles an item's indispo flag through extra, keyed by its name, with a missing flag counting as
 * false.
 */
package com.pelriza.manager

import org.json.JSONObject

internal suspend fun setIndispoExtra(modele: ReserveModele, json: JSONObject) {
    val key = json.s("name").orEmpty()
    val current = json.b("indispo") ?: false
    modele.extra(key, mapOf("indispo" to !current))
}
