/*
 * Posts the enabled flag of module cle for restaurant rid. It shows the server's avertissement
 * field, or the exception message, as the warning, then reloads the model whether or not the post
 * failed.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState

// Le POST module.
suspend fun saveModuleToggle(
    rid: String,
    cle: String,
    on: Boolean,
    modele: ManagerModele,
    avertissement: MutableState<String?>,
) {
    try {
        val o = Api.obj(
            "api/manager/restaurants/$rid/modules",
            "POST",
            mapOf("module" to cle, "enabled" to on)
        )
        avertissement.value = s(o, "avertissement")
    } catch (e: Exception) {
        avertissement.value = e.message
    }
    modele.charger()
}
