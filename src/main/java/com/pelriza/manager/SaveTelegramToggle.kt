package com.pelriza.manager

import androidx.compose.runtime.MutableState

// Le POST telegram.
suspend fun saveTelegramToggle(
    rid: String,
    cle: String,
    on: Boolean,
    modele: ManagerModele,
    avertissement: MutableState<String?>,
) {
    try {
        Api.obj(
            "api/manager/restaurants/$rid/modules",
            "POST",
            mapOf("module" to cle, "telegram" to on)
        )
        // The response is ignored; a successful save clears any earlier warning.
        avertissement.value = null
    } catch (e: Exception) {
        avertissement.value = e.message
    }
    modele.charger()
}
