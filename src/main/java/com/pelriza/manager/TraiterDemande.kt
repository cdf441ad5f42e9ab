/*
 * Posts that the request with this record's id is handled, then increments rafraichir whether or
 * not the call throws an Exception.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

suspend fun traiterDemande(d: JSONObject, rafraichir: MutableIntState) {
    try {
        Api.obj(
            "api/admin/demandes/${d.optInt("id")}/traitee",
            "POST",
            emptyMap()
        )
    } catch (e: Exception) {
        // failure ignored; the list is refreshed either way
    }
    rafraichir.intValue = rafraichir.intValue + 1
}
