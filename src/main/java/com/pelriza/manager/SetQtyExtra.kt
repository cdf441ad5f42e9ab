/*
 * Writes the given quantity through extra, keyed by the item's name.
 */
package com.pelriza.manager

import org.json.JSONObject

internal suspend fun setQtyExtra(modele: ReserveModele, json: JSONObject, qty: Int) {
    val key = json.s("name").orEmpty()
    modele.extra(key, mapOf("qty" to qty))
}
