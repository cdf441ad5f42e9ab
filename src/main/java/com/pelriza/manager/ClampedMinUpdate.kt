package com.pelriza.manager

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Décrémente la valeur `n` de la clé `cle`, sans descendre sous le minimum
// donné par `c` ("min", 0 par défaut).
suspend fun CoroutineScope.clampedMinUpdate(
    rm: ReglagesModele,
    cle: String?,
    c: JSONObject,
    n: Int
) {
    // With min 2, n 5 writes 4 and n 2 stays 2.
    val min = c.i("min") ?: 0
    rm.maj(cle!!, maxOf(min, n - 1))
}
