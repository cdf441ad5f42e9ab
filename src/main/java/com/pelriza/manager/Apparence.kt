/*
 * Keeps the appearance choice and a tablet flag as Compose state; definir saves each change to the
 * device.
 */
package com.pelriza.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Choix d'apparence, mémorisé sur l'appareil
object Apparence {
    var choix by mutableStateOf("clair")
    var tablette by mutableStateOf(false)
    /**
     * Api.prefs is lateinit, so Api.init must run first; a missing value falls back to "clair".
     */
    fun charger() { choix = Api.prefs.getString("apparence", "clair") ?: "clair" }
    fun definir(c: String) { choix = c; Api.prefs.edit().putString("apparence", c).apply() }
}
